package com.LanvoTor.LaguDJButuhKasihSayang;

/**
 * Fills the owner's track-info fields from fetched metadata, then switches dialog 3 for dialog 2.
 */
final class Audio471549TrackMetadataCallback implements MetadataCallback
{
    final Audio471549 owner;
    final AudioItem item;

    Audio471549TrackMetadataCallback(Audio471549 audio471549, AudioItem audioitem)
    {
        owner = audio471549;
        item = audioitem;

    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // With no metadata, artist, album and year become empty strings rather than null so the
        // dialog shows blanks.
        if (trackmetadata != null)
        {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, because this path has no Shoutcast data.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Set before showDialog so dialog creation sees that track info is showing.
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
