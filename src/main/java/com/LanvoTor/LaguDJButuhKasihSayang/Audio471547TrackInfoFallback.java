package com.LanvoTor.LaguDJButuhKasihSayang;

/**
 * Shows the track info of an {@link AudioItem} without any loaded metadata.
 */
final class Audio471547TrackInfoFallback implements Runnable {
	private final Audio471547 owner;
	private final AudioItem item;

	Audio471547TrackInfoFallback(Audio471547 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public void run() {
		// remove the "Loading Track Info" progress dialog
		owner.removeDialog( 3 );
		
		owner.pendingTask = null;
		owner.pendingTrackItem = null;
		
		// store and show a summary of the track metadata
		owner.trackInfoTitle = item.title;
		// All metadata fields are cleared so values from a previously shown track don't leak into
		// this one.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;	
		owner.trackInfoScrollY = 0;
		
		// show the track info
		owner.showingTrackInfo = true;
		// Opens the same dialog as the metadata callback, with only title and description filled.
		owner.showDialog( 2 );
	}
}
