/*
 * Runnable that opens dialog 2 with only the item's own title and description. It first closes
 * dialog 3 and clears the pending item and metadata task.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371563TrackInfoFallback implements Runnable {
    final Audio371563 audio;
    
    Audio371563TrackInfoFallback(Audio371563 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    final AudioItem item;
    

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio371563.clearPendingItem(audio);
        Audio371563.clearMetadataTask(audio);
        audio.trackInfoTitle = item.title;
        // Empty strings overwrite whatever year, album, artist and Shoutcast text an earlier
        // display left in these fields.
        audio.trackInfoYear = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoArtist = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio371563.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
