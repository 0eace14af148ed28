/*
 * Runnable that opens Audio371572's dialog 2 for an AudioItem when no metadata could be read. It
 * first removes dialog 3 and clears both the pending item and the metadata task, so nothing is
 * left waiting. It then fills the trackInfo fields from the item's title and description alone,
 * leaving artist, album and year blank.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371572TrackInfoFallback implements Runnable {

	//////////////////////////////////////////////////////////////////////////////////////////////
	// FIELDS                                                                                   //
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	final Audio371572 owner;
	final AudioItem item;
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS                                                                             //
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	Audio371572TrackInfoFallback(Audio371572 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// METHODS                                                                                  //
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public final void run() {
		// Dialog 3 shows the progress of getting track info.
		owner.removeDialog(3);
		Audio371572.clearPendingItem(owner);
		Audio371572.clearMetadataTask(owner);

		// Only the item's own title and description are known here. Every other field is therefore
		// blanked rather than kept from a previously shown track, whose values would otherwise
		// still sit in the owner's fields.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		// Set Shoutcast tag to blank.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio371572.resetTrackInfoScroll(owner);
		
		owner.showingTrackInfo = true;
		// Dialog 2 shows the track info.
		owner.showDialog(2);
	}
}
