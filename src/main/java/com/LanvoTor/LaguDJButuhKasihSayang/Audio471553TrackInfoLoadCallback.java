package com.LanvoTor.LaguDJButuhKasihSayang;

/**
 * Sends metadata results for one item back to the activity.
 */
final class Audio471553TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {
    final Audio471553 activity;

    final AudioItem item;

    Audio471553TrackInfoLoadCallback(Audio471553 audio471553, AudioItem audioitem) {
        activity = audio471553;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo) {
        activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the returned text; every other code is ignored.
        switch (i) {
            case -3:
            case -1:
                activity.lastHtml = s;
                break;
        }
    }
}
