package com.LanvoTor.LaguDJButuhKasihSayang;

/**
 * Callback that hands the info loaded for a specific {@link AudioItem} over to the owner activity.
 */
final class Audio471548LoadCallback implements MetadataFetchTask.LoadCallback {
	private final Audio471548 owner;
	private final AudioItem item;

	/**
	 * Constructor that takes the {@link AudioItem} instance the loaded {@link ShoutcastInfo} 
	 * belongs to.
	 */
	Audio471548LoadCallback(Audio471548 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		// The result is passed on unchanged, so a null result reaches the owner as null.
		owner.showTrackInfo( item, result );
	}

	@Override
	public final void onError(String url, int code) {
		// only the codes -3 and -1 keep the url
		switch (code) {
		// Any other code is dropped without a trace, so the owner keeps the url from the last -3
		// or -1 error.
		case -3:
		case -1:
			owner.lastBadStatsUrl = url;
			break;
		}
	}
}
