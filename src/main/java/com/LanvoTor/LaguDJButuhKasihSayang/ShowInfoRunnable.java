/*
 * Opens the track info without metadata: closes dialog 3, clears the pending task and item, fills
 * only title and description from the item with the other fields blank, resets scrolling, then
 * shows dialog 2.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

final class ShowInfoRunnable
  implements Runnable
{
  final Audio471551 outer;
  final AudioItem item;

  ShowInfoRunnable(Audio471551 screen, AudioItem audioItem) { outer=screen; item=audioItem; }

  @Override
  public final void run() {
    outer.removeDialog(3);

    outer.pendingTask = null;
    outer.pendingItem = null;

    // Fill in the fields shown by the track info dialog.
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum  = "";
    outer.trackInfoYear   = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.trackInfoScrollY = 0;

    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
