/*
 * Closes dialog 3 on the Audio471551 screen and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import android.widget.Toast;

final class UnableToGetInfoRunnable
  implements Runnable
{
  final Audio471551 outer;
  UnableToGetInfoRunnable(Audio471551 screen) { outer=screen; }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
