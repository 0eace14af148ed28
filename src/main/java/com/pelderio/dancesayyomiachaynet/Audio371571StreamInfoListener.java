/*
 * Passes a StreamInfo loaded for one AudioItem on to Audio371571.showTrackInfo. On error it stores
 * the html in lastBadHtml only for the codes -3 and -1 and ignores every other code.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371571StreamInfoListener implements MetadataLoadTask.ResultListener {
    final Audio371571 activity;
    final AudioItem item;

    Audio371571StreamInfoListener(Audio371571 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo si) {
        Audio371571.showTrackInfo(activity, item, si);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastBadHtml = html;
                break;
        }
    }
}
