package com.LanvoTor.LaguDJButuhKasihSayang;

/**
 * Shows the track info dialog with only the item's own title and description, used when
 * no further track information is available.
 */
final class TrackInfoRetryTask implements Runnable {

    final Audio471550 owner;
    final AudioItem item;

    TrackInfoRetryTask(Audio471550 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Empty strings rather than null keep the dialog's fields showing nothing instead of stale
        // values.
        owner.removeDialog(3);
        owner.clearPendingTask();
        owner.clearPendingTrackItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
