/*
 * Bridges a StreamInfoFetcher download back to the Audio371573 that started it, carrying the
 * AudioItem fixed at construction: fetched info goes to Audio371573.showTrackInfo, and the message
 * of a -3 or -1 download state is stored in the activity's trackInfoError field.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371573StreamInfoListener implements StreamInfoFetcher.DownloadListener {

  final Audio371573 this$0;
  final AudioItem item;

  Audio371573StreamInfoListener(Audio371573 this$0, final AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(final StreamInfo streamInfo) {
    Audio371573.showTrackInfo(this$0, item, streamInfo);
  }

  @Override
  public final void onDownloadState(final String message, final int downloadState) {
    // Only these two states keep their message
    switch (downloadState) {
      case -3:
      case -1:
        this$0.trackInfoError = message;
        break;
    }
  }

}
