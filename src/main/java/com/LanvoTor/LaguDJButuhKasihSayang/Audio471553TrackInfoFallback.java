/*
 * Shows dialog 2 with track info taken from the item alone: it closes dialog 3, clears the pending
 * task and item, copies the title and description, blanks artist, album, year and shoutcast, and
 * scrolls back to the top.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

final class Audio471553TrackInfoFallback implements Runnable {
    final Audio471553 activity;
    final AudioItem item;

    Audio471553TrackInfoFallback(Audio471553 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.currentInfoTask = null;
        activity.pendingInfoItem = null;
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
