package com.LanvoTor.LaguDJButuhKasihSayang;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports by toast that track info could not be fetched.
 */
final class Audio471549TrackInfoErrorRunnable
    implements Runnable
{

    final Audio471549 owner;

    Audio471549TrackInfoErrorRunnable(Audio471549 audio471549)
    {
        owner = audio471549;

    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
