package com.LanvoTor.LaguDJButuhKasihSayang;

/**
 * Passes fetched stream info to the activity and keeps the url of a stream with no stats page.
 */
final class Audio471554LoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio471554 activity;
	final AudioItem item;

	Audio471554LoadCallback(Audio471554 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		// The item this callback was built with is passed along, so results stay tied to one item.
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		switch (code) {
			// Only error codes -1 and -3 store the url; other codes are ignored.
			case -1:
			case -3:
				// A later -1 or -3 error overwrites any url stored earlier.
				activity.lastBadStatsUrl = url;
				break;
		}
	}
}
