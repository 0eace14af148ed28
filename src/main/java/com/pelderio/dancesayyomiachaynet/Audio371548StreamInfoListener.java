/*
 * Forwards a stream-info lookup's outcome to an Audio371548 activity for the item captured at
 * construction. A result goes to the activity's static showTrackInfo, and some errors record their
 * text in lastBadHtml.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371548StreamInfoListener
implements Shoutcaster.ResultListener {
    final AudioItem item;
    final Audio371548 activity;

    Audio371548StreamInfoListener(Audio371548 audio371548, AudioItem audioItem) {
        this.activity = audio371548;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        Audio371548.showTrackInfo(this.activity, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String badHtml, int responseCode) {
        // Codes -1 and -3 fall through to the assignment below; any other code returns and leaves
        // lastBadHtml unchanged.
        switch (responseCode) {
            default: {
                return;
            }
            case -1: 
            case -3: 
        }
        this.activity.lastBadHtml = badHtml;
    }
}
