/*
 * Runnable that swaps dialog 3 for dialog 2 on its Audio371573: it clears the pending item and
 * metadata task, blanks title, artist, album and comment, keeps the item's URL and name, resets
 * the scroll and marks track info as showing.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371573TrackInfoFallback implements Runnable {

  final Audio371573 this$0;
  final AudioItem item;

  Audio371573TrackInfoFallback(final Audio371573 audio371, final AudioItem audioItem3) {
    this.this$0 = audio371;
    this.item = audioItem3;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audio371573.clearPendingItem(this$0);
    Audio371573.clearMetadataTask(this$0);
    this$0.trackUrl = item.url;
    this$0.trackTitle = "";
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackComment = "";
    this$0.trackName = item.name;
    Audio371573.resetTrackInfoScroll(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }


}
