package com.LanvoTor.LaguDJButuhKasihSayang;

/**
 * Used to receive errors and retrieved track information.
 */
final class Audio471550TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {

    /**
     * Both fields are final and set only in the constructor, so a callback always reports for the
     * item it was built with.
     */
    final Audio471550 owner;
    final AudioItem item;

    Audio471550TrackInfoLoadCallback(Audio471550 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        // The result is handed over together with that item.
        owner.handleShoutcastInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Other error codes are ignored and leave lastBadStatsUrl as it was.
        switch (errorCode) {
            case -3:
            case -1:
                // Only these error codes keep the URL that failed.
                owner.lastBadStatsUrl = url;
                break;
            default:
                break;
        }

    }
}
