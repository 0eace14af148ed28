/*
 * Runnable that opens the track-info dialog with item-only data after dialog 3 is gone: title and
 * description come from the item, and artist, album, year and stream status are blanked.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371562TrackInfoFallback implements Runnable {
    final Audio371562 audio;
    final AudioItem item;
    
    Audio371562TrackInfoFallback(Audio371562 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed rather than dismissed, so the framework builds it fresh the next
        // time it is shown.
        audio.removeDialog(3);
        Audio371562.clearPendingItem(audio);
        Audio371562.clearMetadataTask(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio371562.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
