/*
 * Forwards a fetched stream info for one item to the activity's track-info display. For some
 * failed responses it also keeps the returned raw HTML on the activity.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371563StreamInfoListener implements StreamInfoFetcher.DownloadListener {
    final Audio371563 audio;
    
    Audio371563StreamInfoListener(Audio371563 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    final AudioItem item;
    

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Audio371563.showTrackInfo(audio, item, streamInfo);
    }

    @Override
    public final void onResponse(String html, int responseCode) {
        // Only codes -3 and -1 keep the HTML; any other code is ignored.
        if ((responseCode == -3) || (responseCode == -1)) {
            audio.lastHtml = html;
        }
    }
}
