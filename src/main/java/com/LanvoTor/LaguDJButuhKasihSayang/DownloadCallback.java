package com.LanvoTor.LaguDJButuhKasihSayang;

final class DownloadCallback implements MetadataFetchTask.LoadCallback {
  final Audio471552 audio;
  final AudioItem item;

  DownloadCallback(Audio471552 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(ShoutcastInfo info) {
    audio.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String lastHtml, int lastResponse) {
    // Only responses -3 and -1 keep the last HTML on the activity. All other error codes are
    // ignored.
    switch (lastResponse) {
      case -3:
      case -1:
        audio.lastHtml = lastHtml;
        break;
      default:
        break;
    }
  }
}
