package com.LanvoTor.LaguDJButuhKasihSayang;

/**
 * Forwards metadata results for one item to its owning Audio471549.
 */
final class Audio471549TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback
{
    final Audio471549 owner;
    final AudioItem item;

    Audio471549TrackInfoLoadCallback(Audio471549 audio, AudioItem audioItem1)
    {
        owner = audio;
        item = audioItem1;

    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only statuses -3 and -1 record the URL; every other status is ignored.
        if (i != -3 && i != -1)
        {
            return;
        }
        owner.lastMetadataUrl = s;
    }
}
