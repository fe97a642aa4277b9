/*
 * Turns a metadata result into the owner's track info fields and then opens dialog 2 in place of
 * dialog 3. Artist, album and year come from the metadata or become blank when it is null. The
 * shoutcast text is always blank, and the scroll goes back to the top.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

final class Audio471549TrackMetadataCallback implements MetadataCallback
{
    final Audio471549 owner;
    final AudioItem item;

    Audio471549TrackMetadataCallback(Audio471549 screen, AudioItem audioItem)
    {
        owner = screen;
        item = audioItem;

    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (trackMetadata != null)
        {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
