/*
 * Handles track info for an Audio371558 owner. It removes dialog 3 and clears the pending item. It
 * copies the item's title and description and the info's artist, album and year into the owner,
 * then shows dialog 2.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371558TrackInfoListener implements TrackInfoListener
{
    final Audio371558 owner;
    final AudioItem item;
    
    Audio371558TrackInfoListener(final Audio371558 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio371558.clearPendingItem(this.owner);
        this.owner.trackTitle = this.item.title;
        // With null info, artist, album and year become empty strings and dialog 2 still opens.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        }
        else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        // trackShoutcast is always blanked here, whatever the info holds.
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Audio371558.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Audio371558.clearMetadataTask(this.owner);
        this.owner.showDialog(2);
    }
}
