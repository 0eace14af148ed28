/*
 * Callback for a finished track-metadata read on Audio371548: it removes dialog 3, clears the
 * pending item, fills the track-info fields and shows dialog 2 with the scroll at the top. Title
 * and description always come from the captured item and artist, album and year from the result.
 * The stream text is always empty.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371548TrackInfoListener
implements TrackInfoCallback {
    final AudioItem item;
    final Audio371548 activity;

    Audio371548TrackInfoListener(Audio371548 audio371548, AudioItem audioItem) {
        this.activity = audio371548;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio371548.clearPendingItem(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with the three fields set to empty strings rather
        // than null.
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
        Audio371548.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        Audio371548.clearMetadataTask(this.activity);
        this.activity.showDialog(2);
    }
}
