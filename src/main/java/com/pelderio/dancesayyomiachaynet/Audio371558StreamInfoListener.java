/*
 * Download callback that passes stream info, together with the item, to the owner's showTrackInfo,
 * and records failure html on the owner.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371558StreamInfoListener implements Item.DownloadListener
{
    final Audio371558 owner;
    final AudioItem item;
    
    Audio371558StreamInfoListener(final Audio371558 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        Audio371558.showTrackInfo(this.owner, this.item, streamInfo);
    }
    
    @Override
    public final void onFailure(final String html, final int n) {
        // Only codes -3 and -1 overwrite lastBadHtml; every other code keeps the previous value.
        if (n != -3 && n != -1) {
            return;
        }
        this.owner.lastBadHtml = html;
    }
}
