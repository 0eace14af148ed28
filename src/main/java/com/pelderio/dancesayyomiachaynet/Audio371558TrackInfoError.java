/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying track info could not
 * be obtained.
 */
package com.pelderio.dancesayyomiachaynet;

import android.widget.Toast;

final class Audio371558TrackInfoError implements Runnable
{
    final Audio371558 owner;
    
    Audio371558TrackInfoError(final Audio371558 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
