/*
 * When track metadata arrives, closes dialog 3 on the Audio471551 screen, clears its pending task
 * and item, fills the track info fields from the item and the metadata, resets the scroll position
 * and opens dialog 2.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

final class Audio471551TrackMetadataCallback
  implements MetadataCallback
{
  final Audio471551 outer;
  final AudioItem item;

  Audio471551TrackMetadataCallback(Audio471551 screen, AudioItem audioItem) { outer=screen; item=audioItem; }

  @Override
  public final void onMetadataLoaded(TrackMetadata trackMetadata) {
    outer.removeDialog(3);

    outer.pendingTask = null;

    // Fill in the fields shown by the track info dialog.
    outer.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year left blank.
    if (trackMetadata != null)
    {
      outer.trackInfoArtist = trackMetadata.artist;
      outer.trackInfoAlbum = trackMetadata.album;
      outer.trackInfoYear = trackMetadata.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum  = "";
      outer.trackInfoYear   = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.trackInfoScrollY = 0;

    outer.showingTrackInfo = true;
    outer.pendingItem = null;
    outer.showDialog(2);
  }
}
