/*
 * Runnable that removes dialog 3 from its Audio371573 and then shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.pelderio.dancesayyomiachaynet;

import android.widget.Toast;

final class Audio371573TrackInfoError implements Runnable {

  final Audio371573 this$0;

  Audio371573TrackInfoError(final Audio371573 audio371) {
    this.this$0 = audio371;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
