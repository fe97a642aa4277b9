/*
 * Runnable that opens dialog 2 for an item without fetched details: it closes dialog 3, clears the
 * pending task and item, takes the title and description from the item, blanks artist, album, year
 * and shoutcast text, and resets the scroll position to 0.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

final class Audio471554TrackInfoFallback implements Runnable {
	final Audio471554 activity;
	final AudioItem item;

	Audio471554TrackInfoFallback(Audio471554 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
