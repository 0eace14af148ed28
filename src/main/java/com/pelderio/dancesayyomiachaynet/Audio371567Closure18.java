package com.pelderio.dancesayyomiachaynet;

final class Audio371567Closure18
        implements Runnable
{
    final Audio371567 owner;
    final AudioItem item;
    
    Audio371567Closure18(Audio371567 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio371567.access$5300(owner);
        Audio371567.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio371567.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
