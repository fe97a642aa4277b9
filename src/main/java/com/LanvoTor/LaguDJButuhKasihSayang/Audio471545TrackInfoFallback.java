package com.LanvoTor.LaguDJButuhKasihSayang;

	/**
	 * Fallback path that shows the track with empty metadata, using the same dialog switch as the
	 * metadata callback.
	 */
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
			Audio471545.access$5300(owner);
			Audio471545.access$5500(owner);
			owner.trackKey = item.key;
			owner.title = "";
			owner.artist = "";
			owner.album = "";
			owner.extraInfo = "";
			owner.trackType = item.trackType;
			Audio471545.access$5100(owner);
			owner.metadataReady = true;
			owner.showDialog(2);
		}
	}
