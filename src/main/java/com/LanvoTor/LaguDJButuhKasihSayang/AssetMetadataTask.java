package com.LanvoTor.LaguDJButuhKasihSayang;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio asset off the main thread. The asset is opened by the caller with
 * openFd (so it must be stored uncompressed) and closed here.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataCallback callback;

    public AssetMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used; any further arguments are ignored.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the file is not audio it can parse.
            e.printStackTrace();
            return null;
        } finally {
            try {
                // This runs on every path, so the retriever is released and the descriptor closed
                // even when parsing failed. A failing close is only logged.
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Runs on the main thread. A null result from a parse failure is passed on unchanged.
        callback.onMetadataLoaded(metadata);
    }
}
