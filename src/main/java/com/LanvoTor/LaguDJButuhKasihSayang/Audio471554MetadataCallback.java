/*
 * Receives track metadata for an AudioItem and fills the activity's track-info fields from it,
 * then closes dialog 3 and opens dialog 2. A null metadata result gives empty artist, album and
 * year, so dialog 2 still opens with the item's title and description.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

final class Audio471554MetadataCallback implements MetadataCallback {
	final Audio471554 activity;
	final AudioItem item;

	Audio471554MetadataCallback(Audio471554 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);
		// Clearing the task and pending item marks the lookup as finished before the dialog opens.
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.gettingTrackInfoItem = null;
		activity.showDialog(2);
	}
}
