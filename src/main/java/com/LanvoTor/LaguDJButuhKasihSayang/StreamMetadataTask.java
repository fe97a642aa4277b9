package com.LanvoTor.LaguDJButuhKasihSayang;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file off the main thread.
 */
public class StreamMetadataTask extends TrackInfoTask<String, TrackMetadata> {
    private final MetadataCallback callback;

    /**
     * The callback is called on the main thread, from onPostExecute.
     */
    public StreamMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        // Only params[0], the url, is read; any further params are ignored.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that accepts http urls.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the file cannot be reached or parsed.
            e.printStackTrace();
            // The callback gets null here and also for a file with no tags, so it cannot tell the
            // two apart.
            return null;
        } finally {
            // Runs on every path, success included, so the retriever is always released.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // metadata may be null.
        callback.onMetadataLoaded(metadata);
    }
}
