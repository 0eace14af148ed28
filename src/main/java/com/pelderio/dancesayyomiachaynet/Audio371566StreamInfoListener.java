/*
 * Hands a downloaded stream info for one item to the activity's track-info display. For error
 * codes -3 and -1 it stores the returned HTML on the activity.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371566StreamInfoListener implements StreamInfoDownloader.DownloadListener
{
    final Audio371566 outer;
    final AudioItem item;

    Audio371566StreamInfoListener(Audio371566 audio371566, AudioItem audioitem)
    {
        outer = audio371566;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        Audio371566.showTrackInfo(outer, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other code is ignored.
        switch(i)
        {
        case -3: 
        case -1: 
            outer.lastBadHtml = s;
            break;
        }
    }
}
