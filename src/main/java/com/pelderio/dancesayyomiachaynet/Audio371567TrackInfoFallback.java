/*
 * Runnable that falls back to dialog 2 with only the item's title and description. It first
 * removes dialog 3 and clears the pending item and metadata task.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371567TrackInfoFallback
        implements Runnable
{
    final Audio371567 owner;
    final AudioItem item;
    
    Audio371567TrackInfoFallback(Audio371567 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio371567.clearPendingItem(owner);
        Audio371567.clearMetadataTask(owner);
        owner.m_TrackInfoTitle = item.title;
        // Empty strings overwrite artist, album, year and Shoutcast values from any earlier item.
        owner.m_TrackInfoArtist = "";
        owner.m_TrackInfoAlbum = "";
        owner.m_TrackInfoYear = "";
        owner.m_TrackInfoShoutcast = "";
        owner.m_TrackInfoDescription = item.description;
        Audio371567.resetTrackInfoScroll(owner);
        owner.m_ShowingTrackInfo = true;
        owner.showDialog(2);
    }
}
