/*
 * Shows track info using only the item's own title and description. It closes dialog 3, clears the
 * pending task and item, blanks artist, album, year and shoutcast text, and resets the scroll to
 * the top before opening dialog 2.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

final class Audio471549TrackInfoFallback
    implements Runnable
{

    final Audio471549 owner;
    final AudioItem item;

    Audio471549TrackInfoFallback(Audio471549 screen, AudioItem audioItem)
    {
        owner = screen;
        item = audioItem;

    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
