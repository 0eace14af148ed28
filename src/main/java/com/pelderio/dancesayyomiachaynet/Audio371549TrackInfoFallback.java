/*
 * Runnable that shows track info for Audio371549 using only the captured item. Dialog 3 is removed
 * and the pending item and metadata task are cleared. Title and description are copied from the
 * item, while artist, album, year and stream text are set empty. The scroll is reset to the top
 * before dialog 2 is shown.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371549TrackInfoFallback
implements Runnable {
    final AudioItem item;
    final Audio371549 activity;

    Audio371549TrackInfoFallback(Audio371549 audio371549, AudioItem audioItem) {
        this.activity = audio371549;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio371549.clearPendingItem(this.activity);
        Audio371549.clearMetadataTask(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio371549.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
