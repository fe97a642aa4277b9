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
    audio.trackInfoTask = null;
    audio.trackInfoItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Dialog 2 shows the cleared fields from the top.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
