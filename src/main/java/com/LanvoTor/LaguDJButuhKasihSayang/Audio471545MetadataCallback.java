package com.LanvoTor.LaguDJButuhKasihSayang;

	/**
	 * Applies fetched metadata to the owner and opens dialog 2 in place of progress dialog 3.
	 */
	final class Audio471545MetadataCallback implements MetadataCallback {
		final Audio471545 owner;
      final AudioItem item;
		
		Audio471545MetadataCallback(Audio471545 owner, AudioItem item) {
			this.owner = owner;
         this.item = item;
		}
		
		@Override
		public final void onMetadata(final TrackMetadata trackMetadata) {
         owner.removeDialog(3);
			Audio471545.access$5300(owner);
			owner.trackKey = item.key;
			if (trackMetadata != null) {
				owner.title = trackMetadata.title;
				owner.artist = trackMetadata.artist;
				owner.album = trackMetadata.album;
			} else {
				// Missing metadata clears the fields so values from the previous track are not
				// shown.
				owner.title = "";
				owner.artist = "";
				owner.album = "";
			}
			owner.extraInfo = "";
			owner.trackType = item.trackType;
			Audio471545.access$5100(owner);
			// Set after the fields are filled, so code reading the flag sees the complete track
			// data.
			owner.metadataReady = true;
			Audio471545.access$5500(owner);
			owner.showDialog(2);
		}
	}
