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
  public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
    outer.showShoutcastInfo(item, shoutcastInfo);
  }

  @Override
  public final void onLoadError(String html, int nHtmlBytes)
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
