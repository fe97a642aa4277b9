/*
 * Fills the owning Audio471545's track info fields from loaded metadata and opens dialog 2. It
 * removes dialog 3 and clears the task and pending item. Title, artist and album are copied, or
 * blanked when the metadata is null. The shoutcast text is blanked, the description comes from the
 * item, and scrolling is reset.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

	final class Audio471545MetadataCallback implements MetadataCallback {
		final Audio471545 owner;
      final AudioItem item;
		
		Audio471545MetadataCallback(Audio471545 owner, AudioItem item) {
			this.owner = owner;
         this.item = item;
		}
		
		@Override
		public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
         owner.removeDialog(3);
			owner.trackInfoTask = null;
			if (trackMetadata != null) {
				owner.trackInfoTitle = trackMetadata.title;
				owner.trackArtist = trackMetadata.artist;
				owner.trackAlbum = trackMetadata.album;
			} else {
				owner.trackInfoTitle = "";
				owner.trackArtist = "";
				owner.trackAlbum = "";
			}
			owner.trackShoutcast = "";
			owner.trackDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.pendingItem = null;
			// Every track field is assigned before showDialog(2) is called.
			owner.showDialog(2);
		}
	}
