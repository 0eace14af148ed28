/*
 * Receives looked-up track info for one item and fills the activity's track-info fields from it.
 * It then closes dialog 3, clears the pending item and metadata task, and shows dialog 2.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371563TrackInfoListener implements TrackInfoListener {
    final Audio371563 audio;
    
    Audio371563TrackInfoListener(Audio371563 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    final AudioItem item;
    

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio371563.clearPendingItem(audio);
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, so the dialog still opens
        // showing just the title and description.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoYear = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoArtist = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio371563.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio371563.clearMetadataTask(audio);
        audio.showDialog(2);
    }
}
