package com.LanvoTor.LaguDJButuhKasihSayang;

final class TrackInfoListener implements MetadataCallback {
  final Audio471552 audio;
  final AudioItem item;

  TrackInfoListener(Audio471552 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata result) {
    // Dialog 3 is removed and dialog 2 is shown once the track info fields are set.
    audio.removeDialog(3);
    audio.deleteFetchProgressDialog();
    audio.trackInfoTitle = item.title;
    // A null result leaves the artist, album and year empty rather than keeping values from an
    // earlier track.
    if (result != null) {
      audio.trackInfoArtist = result.artist;
      audio.trackInfoAlbum = result.album;
      audio.trackInfoYear = result.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // The old dialog is deleted so that dialog 2 is built again with the new fields.
    audio.deleteTrackInfoDialog();
    audio.showingTrackInfo = true;
    audio.clearDeleting();
    audio.showDialog(2);
  }
}
