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
  public final void onError(String url, int code) {
    // Only codes -3 and -1 keep the stream url on the activity. All other error codes are
    // ignored.
    switch (code) {
      case -3:
      case -1:
        audio.lastBadStatsUrl = url;
        break;
      default:
        break;
    }
  }
}
