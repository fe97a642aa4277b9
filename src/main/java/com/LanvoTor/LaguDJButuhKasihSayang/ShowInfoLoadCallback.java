package com.LanvoTor.LaguDJButuhKasihSayang;

/**
 * Handles the result of fetching stream info for one item.
 */
final class ShowInfoLoadCallback
  implements MetadataFetchTask.LoadCallback
{
  final Audio471551 outer;
  final AudioItem item;

  ShowInfoLoadCallback(Audio471551 o, AudioItem i) { outer=o; item=i; }

  @Override
  public final void onLoaded(ShoutcastInfo shoutcastInfo) {
    outer.showTrackInfo(item, shoutcastInfo);
  }

  @Override
  public final void onError(String html, int nHtmlBytes)
  {
    // Keep the HTML only for these two error codes.
    switch (nHtmlBytes)
    {
      // Only codes -3 and -1 keep the HTML in lastBadHtml; other codes are ignored.
      case -3:
      case -1:
        outer.lastBadHtml = html;
        break;

      default:
    }
  }
}
