package com.pelderio.dancesayyomiachaynet;

final class Audio371567Closure17
        implements TrackInfoListener
{
    final Audio371567 owner;
    final AudioItem item;

    Audio371567Closure17(Audio371567 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audio371567.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio371567.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio371567.access$5500(owner);
        owner.showDialog(2);
    }
}
