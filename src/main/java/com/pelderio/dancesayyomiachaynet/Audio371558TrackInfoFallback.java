/*
 * Runnable that shows dialog 2 without any fetched info. Title and description come from the item,
 * and every other track field is blank.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371558TrackInfoFallback implements Runnable
{
    final Audio371558 owner;
    final AudioItem item;
    
    Audio371558TrackInfoFallback(final Audio371558 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // The pending item and the metadata task are cleared before any track field is written.
        this.owner.removeDialog(3);
        Audio371558.clearPendingItem(this.owner);
        Audio371558.clearMetadataTask(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Audio371558.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        // showDialog(2) runs last, after all track fields and the showing flag are set.
        this.owner.showDialog(2);
    }
}
