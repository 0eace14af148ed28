/*
 * Takes a track-info lookup result for one item and copies artist, album and year into the
 * activity when present. It sets title and description from the item, then clears state and opens
 * dialog 2 in place of dialog 3.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371566TrackInfoListener
    implements TrackInfoListener
{

    final Audio371566 outer;
    final AudioItem item;

    Audio371566TrackInfoListener(Audio371566 audio371566, AudioItem audioitem)
    {
        outer = audio371566;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio371566.clearPendingItem(outer);
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than failing on a field access.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio371566.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Audio371566.clearMetadataTask(outer);
        outer.showDialog(2);
    }
}
