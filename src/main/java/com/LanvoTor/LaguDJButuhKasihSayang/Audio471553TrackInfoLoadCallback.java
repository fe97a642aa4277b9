/*
 * Receives MetadataFetchTask results for one item: a successful ShoutcastInfo goes to the activity
 * together with that item, while an error only records the url for certain codes.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

final class Audio471553TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {
    final Audio471553 activity;

    final AudioItem item;

    Audio471553TrackInfoLoadCallback(Audio471553 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        // The item captured at construction is passed along, so the info shown belongs to the
        // track that was requested.
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the stream url; every other code is ignored.
        switch (code) {
            case -3:
            case -1:
                activity.lastBadStatsUrl = url;
                break;
        }
    }
}
