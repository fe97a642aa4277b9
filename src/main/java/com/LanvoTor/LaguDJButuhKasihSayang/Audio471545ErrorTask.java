/*
 * Runnable that removes dialog 3 from the owning Audio471545 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import android.widget.Toast;

	final class Audio471545ErrorTask implements Runnable {
		final Audio471545 owner;
		
		Audio471545ErrorTask(Audio471545 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
