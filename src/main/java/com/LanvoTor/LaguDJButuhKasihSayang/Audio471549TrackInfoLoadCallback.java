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
        Audio471549.access$3300(owner, item, shoutcastinfo);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only statuses -3 and -1 record the URL; every other status is ignored.
        if (i != -3 && i != -1)
        {
            return;
        }
        owner.lastMetadataUrl = s;
    }
}
