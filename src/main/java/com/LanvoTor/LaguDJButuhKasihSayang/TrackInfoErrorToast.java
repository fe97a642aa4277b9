package com.LanvoTor.LaguDJButuhKasihSayang;

import android.widget.Toast;

/**
 * Dismisses the loading dialog and reports that the track info could not be retrieved.
 */
final class TrackInfoErrorToast implements Runnable {

    final Audio471550 owner;

    TrackInfoErrorToast(Audio471550 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Runs the dismissal before the toast so the loading dialog does not stay up behind it.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
