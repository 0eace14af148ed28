/*
 * Runnable that removes dialog 3 and shows a long toast telling the user the track info could not
 * be obtained.
 */
package com.pelderio.dancesayyomiachaynet;

import android.widget.Toast;

final class Audio371567TrackInfoError
        implements Runnable
{
    final Audio371567 owner;
    
    Audio371567TrackInfoError(Audio371567 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
