/*
 * Downloads one file per request on the IntentService worker thread. It reads the source URL and
 * destination from the request extras, holds a Wi-Fi lock while DownloadTask copies the data, and
 * reports progress through a ProgressBroadcaster. Every outcome (DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED, ERROR) goes out as an app-local broadcast that carries the request's
 * extras. Cancel requests are handled on the main thread in onStartCommand. They share state with
 * the worker through the volatile fields below.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Assigned in onCreate, so every broadcast method depends on onCreate having run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Timestamp of the request the worker most recently started. It is written on the worker
     * thread and read by cancel handling on the main thread.
     */
    private volatile long lastTimestamp;
    /**
     * Set on the main thread and checked by the worker after the download call returns.
     */
    private volatile boolean cancelled;
    private volatile String sourceUrl;

    /**
     * Listener for the running download. Cancel handling sets its flag so that onProgress starts
     * returning true.
     */
    volatile ProgressBroadcaster progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags cancellation so the listener reports it on its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancels must be handled here because onHandleIntent processes intents one at a time,
            // so a queued cancel would only run after the current download ends.
            if (action != null && action.equals("com.LanvoTor.LaguDJButuhKasihSayang.FileDownloader.action.CANCEL")) {
                String srcUri = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TIMESTAMP", 0);

                boolean timestampsMatch = true;
                // Check to see if there's a timestamp mismatch between the latest started task and this one
                if (timestamp != 0 && lastTimestamp != 0 && timestamp < lastTimestamp) {
                    timestampsMatch = false;
                }

                // A cancel with no source URL stops whatever is running. Otherwise the URL must be
                // non-empty and equal the current one.
                if (srcUri == null || (srcUri.length() > 0 && srcUri.equals(sourceUrl) && timestampsMatch)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the running sourceUrl, not srcUri, so a URL-less cancel still names
                    // the download it stopped.
                    broadcastCancelled(sourceUrl, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still handed to super, which queues it for onHandleIntent like any
        // other intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread. Storing the source and timestamp in the shared fields lets
        // later cancel intents match against this request.
        sourceUrl = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI");
        lastTimestamp = intent.getLongExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TIMESTAMP", 0);
        String destPath = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwrite = intent.getBooleanExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.OVERWRITE", true);

        // Without a source or destination there is nothing to download, so only an error broadcast
        // is sent.
        if (sourceUrl == null || destPath == null) {
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(sourceUrl, destPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation takes precedence, so no DOWNLOADED broadcast follows a cancel even if a
        // file was returned.
        if (cancelled) {
            broadcastCancelled(sourceUrl, intent);
            return;
        }

        // Null means an error was already broadcast inside downloadFile.
        if (downloadedFile != null) {
            broadcastDownloaded(sourceUrl, downloadedFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the file written, the existing file when overwrite is false, or null after
     * broadcasting an IOException. IllegalArgumentException is not caught and propagates to the
     * caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, final boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File destFile = new File(toPath);

        // A directory destination gets a file name guessed from the URL. For example, directory
        // /music with a URL ending in song.mp3 resolves to /music/song.mp3.
        if (destFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                destFile = new File(destFile, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // An existing file counts as already downloaded, so there is no network access and no
        // DOWNLOADING broadcast.
        if (!overwrite) {
            if (destFile.exists()) {
                return destFile;
            }
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, a single release frees the lock no matter how often
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, destFile.getAbsolutePath(), requestIntent);

            // A fresh listener per download makes cancel flags apply only to the current transfer.
            // It gets its own copy of the request intent.
            progressListener = new ProgressBroadcaster(fromUri, new Intent(requestIntent));

            // A blocking call. Progress arrives through progressListener while it runs.
            DownloadTask.downloadFile(fromUri, destFile, acceptHeader, unacceptableMimeTypes, progressListener);

        } catch (final IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), requestIntent);
            return null;
        } finally {
            // The finally block releases the lock after both success and an IOException.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return destFile;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.LanvoTor.LaguDJButuhKasihSayang.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            // Request extras are copied first, so the FROM_URI and TO_PATH put afterwards replace
            // the request's values. For example, a directory TO_PATH becomes the resolved file
            // path.
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", fromUri);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.LanvoTor.LaguDJButuhKasihSayang.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", fromUri);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.LanvoTor.LaguDJButuhKasihSayang.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            // This overload copies the extras of the given intent directly instead of going
            // through its Bundle.
            intent.putExtras(requestIntent);
        }
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.LanvoTor.LaguDJButuhKasihSayang.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent);
        }
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", fromUri);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private final class ProgressBroadcaster implements DownloadTask.DownloadListener {

        private String fromUri;
        private Intent requestIntent;
        /**
         * Stays 0 until setTotalBytes is called, which gives the 2 MiB threshold.
         */
        private long totalBytes;
        volatile boolean cancelled;

        ProgressBroadcaster(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }

        @Override
        public final int getUpdateThreshold() {
            // The larger of 5% of the total and 2 MiB. For example, 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 bytes gives 500,000, which is raised to 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, no further progress broadcasts go out, and the true return value
            // tells the caller to stop.
            if (!cancelled) {
                broadcastProgress(fromUri, downloadedBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }
    }

    private void broadcastProgress(String fromUri, long downloadedBytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.LanvoTor.LaguDJButuhKasihSayang.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", fromUri);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PROGRESS_BYTES", downloadedBytes);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

}
