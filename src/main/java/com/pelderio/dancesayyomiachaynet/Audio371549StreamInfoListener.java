/*
 * Passes the result of a stream-info lookup to an Audio371549 activity for the item given at
 * construction. A result reaches the activity's static showTrackInfo, and an error stores its text
 * in lastBadHtml only for some response codes.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371549StreamInfoListener
implements Shoutcaster.ResultListener {
    final AudioItem item;
    final Audio371549 activity;

    Audio371549StreamInfoListener(Audio371549 audio371549, AudioItem audioItem) {
        this.activity = audio371549;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        Audio371549.showTrackInfo(this.activity, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String badHtml, int responseCode) {
        // Only -1 and -3 leave the switch and reach the assignment; every other code returns with
        // lastBadHtml as it was.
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
