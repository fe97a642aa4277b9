package com.LanvoTor.LaguDJButuhKasihSayang;

/**
 * Shows the track info dialog (2) after the waiting dialog (3) is removed. A null result leaves
 * artist, album and year empty.
 */
final class Audio471553TrackMetadataCallback
        implements MetadataCallback
{

    @Override
    public final void a(TrackMetadata trackmetadata)
    {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.trackInfoTitle = item.title;
        if(trackmetadata != null)
        {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoViews();
        // The fields and views are set before showDialog so the dialog opens with the current
        // values.
        activity.showDialog(2);
    }

    final Audio471553 activity;
    final AudioItem item;

    Audio471553TrackMetadataCallback(Audio471553 audio471553, AudioItem audioitem)
    {
        activity = audio471553;
        item = audioitem;
    }
}
