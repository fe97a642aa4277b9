package com.LanvoTor.LaguDJButuhKasihSayang;

/**
 * TrackInfoApplier clears the Audio471552 trackInfo members, keeping the item's title and
 * description, and shows the track info dialog.
 */
final class TrackInfoApplier implements Runnable {
  final Audio471552 audio;
  final AudioItem item;

  TrackInfoApplier(Audio471552 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before dialog 2 is shown.
    audio.removeDialog(3);
    audio.deleteFetchProgressDialog();
    audio.clearDeleting();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // The old track info dialog is deleted so that showDialog builds it again from the cleared
    // fields.
    audio.deleteTrackInfoDialog();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
