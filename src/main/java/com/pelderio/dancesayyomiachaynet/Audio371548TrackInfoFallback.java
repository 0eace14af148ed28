/*
 * Runnable that opens track info for Audio371548 from the captured item alone. It removes dialog 3
 * and clears the pending item and metadata task. It then sets title and description from the item,
 * empties artist, album, year and stream text, resets the scroll and shows dialog 2, so no lookup
 * is left marked as running.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371548TrackInfoFallback
implements Runnable {
    final AudioItem item;
    final Audio371548 activity;

    Audio371548TrackInfoFallback(Audio371548 audio371548, AudioItem audioItem) {
        this.activity = audio371548;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio371548.clearPendingItem(this.activity);
        Audio371548.clearMetadataTask(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio371548.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
