/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, packaged as a
 * Runnable that holds the activity it acts on.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import android.widget.Toast;

final class Audio471553TrackInfoErrorRunnable
        implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio471553 activity;

    Audio471553TrackInfoErrorRunnable(Audio471553 activity)
    {
        this.activity = activity;
    }
}
