package com.LanvoTor.LaguDJButuhKasihSayang;

import android.media.MediaMetadataRetriever;

/**
 * The tags embedded in an audio file. A tag the file lacks is null.
 */
public class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;

    /** Reads the tags of the retriever's data source; null when the file has none of them. */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // One tag is enough to keep the object; the others then stay null.
        if (metadata.title == null && metadata.artist == null && metadata.album == null && metadata.year == null) {
            return null;
        }
        return metadata;
    }
}
