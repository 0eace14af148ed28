/*
 * Receives the TrackInfo read for one AudioItem and copies it into Audio371571's trackInfo fields.
 * It then removes dialog 3 and shows dialog 2.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371571TrackInfoListener implements TrackInfoListener {
    final Audio371571 activity;
    final AudioItem item;

    Audio371571TrackInfoListener(Audio371571 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio371571.clearPendingItem(activity);
        activity.trackInfoTitle = item.title;
        // When trackInfo is null, artist, album and year are set to empty strings. The title and
        // description always come from the item and never from the result, so the dialog can still
        // open with them.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio371571.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio371571.clearMetadataTask(activity);
        activity.showDialog(2);
    }
}
