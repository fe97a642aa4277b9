/*
 * Passes MetadataFetchTask results to the owning screen. On success it hands the item and the
 * fetched info to showTrackInfo; on error it only records the URL.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

final class Audio471549TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback
{
    final Audio471549 owner;
    final AudioItem item;

    Audio471549TrackInfoLoadCallback(Audio471549 screen, AudioItem audioItem)
    {
        owner = screen;
        item = audioItem;

    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo)
    {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 record the URL; every other code is ignored.
        if (code != -3 && code != -1)
        {
            return;
        }
        owner.lastMetadataUrl = url;
    }
}
