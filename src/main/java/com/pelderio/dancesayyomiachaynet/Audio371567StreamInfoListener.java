/*
 * Relays a loaded stream info for one item to the activity's track-info display. On failure,
 * values -3 and -1 keep the HTML on the activity.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371567StreamInfoListener
        implements MetadataLoadTask.ResultListener
{
    final Audio371567 owner;
    final AudioItem item;
    
    Audio371567StreamInfoListener(Audio371567 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo)
    {
        Audio371567.showTrackInfo(owner, item, streamInfo);
    }
    
    @Override
    public final void onFailed(String html, int contentType)
    {
        // Any other value leaves the stored HTML unchanged.
        switch (contentType)
        {
            case -3:
            case -1:
                owner.m_LastBadHtml = html;
                break;
        }
    }
}
