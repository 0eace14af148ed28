/*
 * Completion callback for a track-metadata read on Audio371549. It closes dialog 3, clears the
 * pending item and metadata task, and fills the fields shown by dialog 2, then opens it at the
 * top. The title and description come from the captured item, the artist, album and year from the
 * result, and the stream text is left empty.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371549TrackInfoListener
implements TrackInfoCallback {
    final AudioItem item;
    final Audio371549 activity;

    Audio371549TrackInfoListener(Audio371549 audio371549, AudioItem audioItem) {
        this.activity = audio371549;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio371549.clearPendingItem(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // With a null result the dialog still opens, showing empty strings for artist, album and
        // year instead of nulls.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio371549.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        Audio371549.clearMetadataTask(this.activity);
        this.activity.showDialog(2);
    }
}
