/*
 * Receives the result of a track-metadata read for one AudioItem and shows it in Audio371573's
 * dialog 2 in place of dialog 3. Title, artist and album are copied when a TrackInfo arrives and
 * set to empty strings when it is null; the comment is always blank, and the display name and URL
 * come from the item captured at construction.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371573TrackInfoListener implements TrackInfoListener {

  final Audio371573 this$0;
  final AudioItem item;

  Audio371573TrackInfoListener(final Audio371573 audio371_573, final AudioItem audioItem) {
    this.this$0 = audio371_573;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    this$0.removeDialog(3);
    Audio371573.clearPendingItem(this$0);
    this$0.trackUrl = item.url;
    if (trackInfo != null) {
      this$0.trackTitle = trackInfo.title;
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
    } else {
      this$0.trackTitle = "";
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
    }
    this$0.trackComment = "";
    this$0.trackName = this.item.name;
    Audio371573.resetTrackInfoScroll(this$0);

    this$0.showingTrackInfo = true;

    Audio371573.clearMetadataTask(this$0);
    this$0.showDialog(2);
  }


}
