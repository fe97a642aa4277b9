package com.LanvoTor.LaguDJButuhKasihSayang;

/** 
 * Callback that dismisses the owner's loading dialog and shows the loaded track metadata instead. 
 */
final class Audio471548MetadataCallback implements MetadataCallback {
	private final Audio471548 owner;
	private final AudioItem item;
	
	/** 
	 * Returns a new {@link Audio471548MetadataCallback} instance that shows the metadata of the given 
	 * {@link AudioItem} in the owner {@link Audio471548} instance.
	 */
	Audio471548MetadataCallback(Audio471548 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}
	
	@Override
	public void onMetadataLoaded(TrackMetadata metadata) {		
		// remove the "Loading Track Info" progress dialog
		owner.removeDialog( 3 );
		
		owner.pendingTask = null;
		// store and show the metadata loaded
		owner.trackInfoTitle = item.title;
		// A null result still opens the info dialog, just with empty artist, album and year
		// fields.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";		
		}
		// Cleared on every call so Shoutcast text from an earlier item never shows next to this
		// track.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;	
		owner.trackInfoScrollY = 0;
		
		// show the track info
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		// The fields are filled and the flag set first, so the dialog is built from this item's
		// values.
		owner.showDialog( 2 );
	}	
}
