package com.LanvoTor.LaguDJButuhKasihSayang;

/**
 * Result of {@link AssetMetadataTask} and {@link StreamMetadataTask}, called on the main thread.
 */
public interface MetadataCallback {
    /** The file's tags, or null when it has none or cannot be read. */
    void onMetadataLoaded(TrackMetadata metadata);
}
