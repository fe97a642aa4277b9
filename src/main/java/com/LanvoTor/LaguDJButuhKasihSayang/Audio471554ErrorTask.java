/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be fetched.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import android.widget.Toast;

final class Audio471554ErrorTask implements Runnable {
	final Audio471554 activity;

	Audio471554ErrorTask(Audio471554 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
