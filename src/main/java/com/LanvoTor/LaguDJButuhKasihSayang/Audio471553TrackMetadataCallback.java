/*
 * Fills the activity's track info fields once metadata loading finishes and shows dialog 2, after
 * closing dialog 3 and clearing the current task and pending item. Artist, album and year come
 * from the metadata, or are empty strings when it is null. Title and description always come from
 * the item, and the scroll position resets to the top.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

final class Audio471553TrackMetadataCallback
        implements MetadataCallback
{

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        activity.removeDialog(3);
        activity.currentInfoTask = null;
        activity.trackInfoTitle = item.title;
        if(metadata != null)
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingInfoItem = null;
        activity.showDialog(2);
    }

    final Audio471553 activity;
    final AudioItem item;

    Audio471553TrackMetadataCallback(Audio471553 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
