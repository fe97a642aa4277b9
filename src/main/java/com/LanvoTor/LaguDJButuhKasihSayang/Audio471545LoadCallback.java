/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem. Success hands the shoutcast info
 * and the item to the owner's onTrackInfoReady. Some error codes store the failing url in the
 * owner's lastBadStatsUrl, and other codes are ignored.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

	final class Audio471545LoadCallback implements MetadataFetchTask.LoadCallback {
		final Audio471545 owner;
      final AudioItem item;
		
		Audio471545LoadCallback(Audio471545 owner, AudioItem item) {
			this.owner = owner;
         this.item = item;
		}
		
		@Override
		public final void onLoaded(ShoutcastInfo shoutcastInfo) {
         owner.onTrackInfoReady(item, shoutcastInfo);
		}
		
		@Override
		public final void onError(final String url, int code) {
         // Only codes -3 and -1 keep the url
         if (code == -3 || code == -1) {
            owner.lastBadStatsUrl = url;
         }
		}
	}
