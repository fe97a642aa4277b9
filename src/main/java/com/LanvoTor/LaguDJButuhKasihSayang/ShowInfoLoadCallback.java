package com.LanvoTor.LaguDJButuhKasihSayang;

/**
 * Handles the result of fetching stream info for one item.
 */
final class ShowInfoLoadCallback
  implements MetadataFetchTask.LoadCallback
{
  final Audio471551 outer;
  final AudioItem item;

  ShowInfoLoadCallback(Audio471551 screen, AudioItem audioItem) { outer=screen; item=audioItem; }

  @Override
  public final void onLoaded(ShoutcastInfo shoutcastInfo) {
    outer.showTrackInfo(item, shoutcastInfo);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Keep the url only for these two error codes.
    switch (code)
    {
      // Only codes -3 and -1 keep the url in lastBadStatsUrl; other codes are ignored.
      case -3:
      case -1:
        outer.lastBadStatsUrl = url;
        break;

      default:
    }
  }
}
