/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import android.widget.Toast;

final class TrackInfoErrorHandler implements Runnable {
  final Audio471552 audio;

  TrackInfoErrorHandler(Audio471552 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
