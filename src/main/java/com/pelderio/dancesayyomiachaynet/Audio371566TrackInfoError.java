/*
 * Runnable that removes dialog 3 from the activity and pops up a long toast saying track info is
 * unavailable.
 */
package com.pelderio.dancesayyomiachaynet;

import android.widget.Toast;

final class Audio371566TrackInfoError implements Runnable
{
    final Audio371566 outer;

    Audio371566TrackInfoError(Audio371566 audio371566)
    {
        outer = audio371566;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
