/*
 * Closes dialog 3 on the owning screen and shows a long toast saying the track info could not be
 * fetched; the dialog and Toast calls require the main thread.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import android.widget.Toast;

final class Audio471549TrackInfoErrorRunnable
    implements Runnable
{

    final Audio471549 owner;

    Audio471549TrackInfoErrorRunnable(Audio471549 screen)
    {
        owner = screen;

    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
