/*
 * Fills an Audio371562 screen's track-info fields from a TrackInfo result and switches from dialog
 * 3 to dialog 2; title and description always come from the item.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371562TrackInfoListener implements TrackInfoCallback {
    final Audio371562 audio;
    final AudioItem item;
    
    Audio371562TrackInfoListener(Audio371562 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        audio.removeDialog(3);
        Audio371562.clearPendingItem(audio);
        audio.trackInfoTitle = item.title;
        // With a null result, artist, album and year are set to empty strings instead of being
        // copied from the result.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio371562.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio371562.clearMetadataTask(audio);
        audio.showDialog(2);
    }
}
