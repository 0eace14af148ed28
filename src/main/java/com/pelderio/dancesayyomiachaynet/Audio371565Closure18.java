package com.pelderio.dancesayyomiachaynet;

final class Audio371565Closure18 implements Runnable {

	final Audio371565 audio;
	final AudioItem item;

	Audio371565Closure18(Audio371565 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;

	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio371565.access$5300(this.audio);
		Audio371565.access$5500(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio371565.access$5100(this.audio);
		this.audio.trackInfoShowing = true;
		this.audio.showDialog(2);
	}
}
