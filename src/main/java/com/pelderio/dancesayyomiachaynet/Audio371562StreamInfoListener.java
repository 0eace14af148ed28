/*
 * Connects a ShoutcastInfoTask to an Audio371562 screen: a result goes, together with the item, to
 * the screen's static showTrackInfo.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371562StreamInfoListener implements ShoutcastInfoTask.ResultListener {
    final Audio371562 audio;
    final AudioItem item;
    
    Audio371562StreamInfoListener(Audio371562 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        Audio371562.showTrackInfo(audio, item, info);
    }

    @Override
    public final void onFailure(String entity, int statusCode) {
        // Only codes -3 and -1 store the body as lastBadHtml; any other code is ignored.
        switch (statusCode) {
        case -3:
        case -1:
            audio.lastBadHtml = entity;
            break;
        }
    }
}
