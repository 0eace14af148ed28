/*
 * Connects a MetadataLoadTask for one AudioItem to its Audio371572 owner. A loaded ShoutcastInfo
 * is passed with the item to the static showTrackInfo. The second callback only stores its text in
 * the owner's lastBadHtml when the code is -3 or -1, and leaves the owner untouched for any other
 * code.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371572StreamInfoListener implements MetadataLoadTask.ResultListener {
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// FIELDS                                                                                   //
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	final Audio371572 owner;
	/**
	 * The item is fixed at construction and handed back with the result. A listener therefore only
	 * ever reports for the item it was built with, and a new request needs a new listener.
	 */
	final AudioItem item;
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS                                                                             //
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	Audio371572StreamInfoListener(Audio371572 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// METHODS                                                                                  //
	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public final void onLoadResult(ShoutcastInfo result) {
		Audio371572.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onButtonClicked(String text, int button) {
		// Only the results -3 and -1 record the text.
		if (button != -3 && button != -1) {
			return;
		}
		
		owner.lastBadHtml = text;
	}
	
}
