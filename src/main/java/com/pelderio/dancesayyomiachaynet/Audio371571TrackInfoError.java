/*
 * Runnable posted to Audio371571 when no track info can be shown. It removes dialog 3 and shows a
 * long toast with the failure message.
 */
package com.pelderio.dancesayyomiachaynet;

import android.widget.Toast;

final class Audio371571TrackInfoError implements Runnable {
    final Audio371571 activity;

    Audio371571TrackInfoError(Audio371571 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
