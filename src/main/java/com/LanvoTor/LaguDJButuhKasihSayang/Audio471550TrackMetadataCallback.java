package com.LanvoTor.LaguDJButuhKasihSayang;

/**
 * Shows the track info dialog once the metadata of the item's track has been retrieved.
 */
final class Audio471550TrackMetadataCallback implements MetadataCallback {

    final Audio471550 owner;
    final AudioItem item;

    Audio471550TrackMetadataCallback(Audio471550 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    // Pass the dialog the track info; missing metadata leaves the fields empty.
    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // Dialog 3 is dismissed and the pending task dropped before dialog 2 is filled in, so
        // only one dialog shows.
        owner.removeDialog(3);
        owner.clearPendingTask();
        // The title comes from the item, not the metadata, so it is set even when metadata is
        // null.
        owner.trackInfoTitle = item.title;
        if (null != trackMetadata) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else {
            // Blank strings, not null, replace any artist, album and year left from an earlier
            // track.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared so values from a previous stream do not remain in the
        // dialog.
        owner.trackInfoShoutcast = "";
        // The description also comes from the item, whichever branch ran.
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        // The flag is set before showDialog so the dialog is treated as showing track info when it
        // is built.
        owner.showingTrackInfo = true;
        owner.clearPendingTrackItem();
        // Show the dialog and offer metadata.
        owner.showDialog(2);
    }
}
