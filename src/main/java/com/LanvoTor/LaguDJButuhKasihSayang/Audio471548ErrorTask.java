package com.LanvoTor.LaguDJButuhKasihSayang;

import android.widget.Toast;

/** 
 * Shows a toast message informing the user about a problem trying to load the track info.
 */
final class Audio471548ErrorTask implements Runnable {
	private final Audio471548 owner;

	Audio471548ErrorTask(Audio471548 activity) {	
		this.owner = activity;
	}

	@Override
	public void run() {
		// remove the "Loading Track Info" progress dialog and show a message "unable to get track info"
		owner.removeDialog( 3 );
		
		// The progress dialog goes first so the toast isn't shown behind it.
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText( owner, R.string.unable_to_get_track_info, duration );
		toast.show();
	}
}
