/*
 * Runnable that shows dialog 2 filled only from the item's own title and description. It does so
 * once dialog 3 is gone and the pending item and metadata task are cleared.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371566TrackInfoFallback implements Runnable
{
    final Audio371566 outer;
    final AudioItem item;

    Audio371566TrackInfoFallback(Audio371566 audio371566, AudioItem audioitem)
    {
        outer = audio371566;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio371566.clearPendingItem(outer);
        Audio371566.clearMetadataTask(outer);
        outer.trackInfoTitle = item.title;
        // Blanking these fields stops values from a previous item from showing.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio371566.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
