/*
 * Fills the activity's track info fields from loaded metadata, then swaps dialog 3 for dialog 2.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

final class TrackInfoListener implements MetadataCallback {
  final Audio471552 audio;
  final AudioItem item;

  TrackInfoListener(Audio471552 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata result) {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.trackInfoTitle = item.title;
    // A null result still opens dialog 2, with blank artist, album and year and with title and
    // description taken from the item.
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
    // Dialog 2 shows the new fields from the top.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.trackInfoItem = null;
    audio.showDialog(2);
  }
}
