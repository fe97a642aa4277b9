/*
 * Opens dialog 2 with no fetched metadata. It removes dialog 3 and clears the pending task and
 * item. Title, artist, album and shoutcast text are blanked, only the item's description is kept,
 * and scrolling is reset.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

	final class Audio471545TrackInfoFallback implements Runnable {
		final Audio471545 owner;
      final AudioItem item;
		
		Audio471545TrackInfoFallback(Audio471545 owner, AudioItem item) {
			this.owner = owner;
         this.item = item;
		}
		
		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.trackInfoTask = null;
			owner.pendingItem = null;
			owner.trackInfoTitle = "";
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackShoutcast = "";
			owner.trackDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
