package com.pelderio.dancesayyomiachaynet;

final class Audio371565Closure17 implements TrackInfoCallback {

	final Audio371565 audio;
	final AudioItem item;

	Audio371565Closure17(Audio371565 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;

	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		Audio371565.access$5300(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio371565.access$5100(this.audio);
		this.audio.trackInfoShowing = true;
		Audio371565.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
