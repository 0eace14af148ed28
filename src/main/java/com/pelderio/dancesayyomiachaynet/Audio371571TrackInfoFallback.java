/*
 * Runnable that shows Audio371571's dialog 2 for an item whose metadata was not read. It uses the
 * item's title and description and sets empty strings for artist, album, year and the Shoutcast
 * field, after dialog 3, the pending item and the metadata task have been cleared.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371571TrackInfoFallback implements Runnable {
    final Audio371571 activity;
    final AudioItem item;

    Audio371571TrackInfoFallback(Audio371571 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio371571.clearPendingItem(activity);
        Audio371571.clearMetadataTask(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio371571.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
