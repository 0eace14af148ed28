/*
 * Receives the TrackInfo result for one AudioItem and copies it, with the item's own title and
 * description, into the owning Audio371567. It then removes dialog 3 and shows dialog 2, and it
 * does this even when the result is null.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371567TrackInfoListener
        implements TrackInfoListener
{
    final Audio371567 owner;
    final AudioItem item;

    Audio371567TrackInfoListener(Audio371567 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audio371567.clearPendingItem(owner);
        owner.m_TrackInfoTitle = item.title;
        // A null result still opens the dialog. Artist, album and year are set to empty strings,
        // so values from a track shown earlier are overwritten rather than kept.
        if (trackInfo != null)
        {
            owner.m_TrackInfoArtist = trackInfo.artist;
            owner.m_TrackInfoAlbum = trackInfo.album;
            owner.m_TrackInfoYear = trackInfo.year;
        }
        else
        {
            owner.m_TrackInfoArtist = "";
            owner.m_TrackInfoAlbum = "";
            owner.m_TrackInfoYear = "";
        }
        owner.m_TrackInfoShoutcast = "";
        owner.m_TrackInfoDescription = item.description;
        Audio371567.resetTrackInfoScroll(owner);
        owner.m_ShowingTrackInfo = true;
        Audio371567.clearMetadataTask(owner);
        owner.showDialog(2);
    }
}
