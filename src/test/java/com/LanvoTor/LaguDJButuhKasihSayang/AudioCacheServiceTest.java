/*
 * Exercises AudioCacheService end to end under Robolectric. A local HttpServer answers with a
 * fixed byte pattern as audio/mpeg, or with a small HTML page for paths ending in .html. Tests
 * either start the service with intents or call it through the binder that Host.bind returns, and
 * Host.run drains started services, AsyncTasks and loopers before each check. One receiver records
 * every cache broadcast in received, and the server records each request's Accept header in
 * accepts, so the size of accepts counts fetches. setUp resets the process-wide
 * LocalBroadcastManager and the static cache-map registry for each test, and tearDown stops the
 * server.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** AudioCacheService driven by the intents the screens send, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix that every action, broadcast and extra name here is built from; if it were
     * wrong, no filter would match and last() would return null.
     */
    private static final String P = "com.LanvoTor.LaguDJButuhKasihSayang.";
    /** Over 2 MiB, so the download also reports progress. */
    private static final byte[] SONG = new byte[3 << 20];

    static {
        // Fills SONG with a repeating, non-constant pattern, so assertArrayEquals catches shifted,
        // truncated or zero-filled downloads; for example i = 9 gives 279, which the cast turns
        // into the byte 23.
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) (i * 31);
        }
    }

    /**
     * Robolectric supplies the application for the current test; Host compares against it to drop
     * service controllers left from an earlier test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry per HTTP request the server handled, holding its Accept header or null; the list
     * size is the number of fetches.
     */
    private final List<String> accepts = new ArrayList<>();
    /**
     * Every broadcast the receiver saw, in arrival order; last() scans it for the newest match,
     * and only savesOnRequestOnlyWhenChanged clears it partway.
     */
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;

    /**
     * The same receiver is registered locally for the cache broadcasts and globally for test.PLAY,
     * so both kinds land in one list.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // One LocalBroadcastManager per process: a new one for each test, so that services left
        // from earlier tests no longer hear this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // So is the registry of cache maps.
        for (String name : new String[] { "audio_cache.dat", "Audio471545_cache.dat" }) {
            AudioCacheService.registerCacheMap(name, null);
        }
        // Port 0 lets the system choose a free port, which url() reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single handler serves every path, and refusesAnHtmlAnswer expects the HTML reply to be
        // rejected.
        server.createContext("/", exchange -> {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html>Not here</html>".getBytes("UTF-8") : SONG;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // A positive length sends a fixed Content-Length, which the last test expects the
            // download listener to report as SONG.length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Each action is the prefix plus AudioCache.broadcast. plus the name; last() matches only
        // the part after the final dot.
        for (String action : new String[] { "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR" }) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent's categories must all appear in the filter for it to match, so DEFAULT is
        // added to let broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // test.PLAY is delivered through the system by the autoplay PendingIntent rather than
        // locally, so the receiver also needs a global registration.
        app.registerReceiver(receiver, new IntentFilter("test.PLAY"));
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges; each test builds its own
        // server on a new port.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent cacheIntent(String action) {
        // The explicit component is what Host uses to route the intent to AudioCacheService; the
        // action names the operation.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /** What the screens send for "download" (context group 12) and "delete" (group 19). */
    private void send(String action, String uri) {
        app.startService(cacheIntent(action).putExtra(P + "extra.FROM_URI", uri));
        // Host.run returns only when services, AsyncTasks and loopers are idle, so the download
        // and its broadcasts are finished when send returns.
        Host.run();
    }

    /**
     * Returns the newest recorded intent whose action ends in a dot plus the name, or null; the
     * dot keeps LOADED from matching DOWNLOADED.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().endsWith("." + action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadsAndPlaysATrackThenSavesAndLoadsTheMap() throws Exception {
        // Binding creates the service without a start intent, so the current file is chosen before
        // any download.
        AudioCacheService cache = Host.bind(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        Host.run();
        assertEquals("", last("ERROR").getStringExtra(P + "extra.FILE")); // no cache file yet

        String uri = url("/song.mp3");
        // Request code 0 and flags 0; sending it delivers test.PLAY to the receiver registered in
        // setUp.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        app.startService(cacheIntent("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        Host.run();

        String path = last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accepts.get(0));
        assertNotNull(last("PLAY"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        // The last download done saves the current file's map.
        assertEquals("audio_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));

        // Another start of the app: a new service, no maps in memory, the map file on disk.
        cache.stopSelf();
        // Host sees the service stopped by itself and builds a new one for the next intent; the
        // null registration empties the in-memory map, so the entry can only come from the file on
        // disk.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        app.startService(cacheIntent("LOAD_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        Host.run();
        // Host.service returns the instance created for LOAD_CACHE, not the stopped one.
        cache = Host.service(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        assertTrue(cache.isDownloaded(uri));
        assertEquals(path, cache.getCachedPath(uri));
    }

    @Test
    public void refusesAnHtmlAnswer() {
        String uri = url("/song.html");
        send("DOWNLOAD", uri);

        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertNull(last("DOWNLOADED"));
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
        assertFalse(cache.isDownloaded(uri));
        // A failed download still has a cached path reported for it, but nothing may exist at that
        // path.
        assertFalse(new File(cache.getCachedPath(uri)).exists());
    }

    @Test
    public void fetchesACachedTrackOnceAndAgainAfterADelete() throws Exception {
        String uri = url("/song.mp3");
        send("DOWNLOAD", uri);
        send("DOWNLOAD", uri);
        String path = last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // Two DOWNLOAD intents but one request: the second was answered from the cache.
        assertEquals(1, accepts.size());
        // Nothing was fetched the second time, so the download notification is gone.
        assertTrue(shadowOf(Host.service(AudioCacheService.class)).isForegroundStopped());

        send("DELETE", uri);
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertFalse(cache.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);

        // After DELETE the same URI is fetched again, a second request, into the same path.
        send("DOWNLOAD", uri);
        assertEquals(2, accepts.size());
        assertTrue(new File(path).exists());
    }

    @Test
    public void savesOnRequestOnlyWhenChanged() throws Exception {
        String uri = url("/song.mp3");
        send("DOWNLOAD", uri); // no current file: nothing is saved yet
        assertNull(last("SAVED"));
        // The map has gained a download since it was last saved, so ONLY_IF_CHANGED writes it; the
        // identical request below must write nothing.
        app.startService(cacheIntent("SAVE_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        Host.run();
        assertEquals("audio_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));
        // AudioCacheMap.load reads the file from disk directly, without going through the service.
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(uri));

        // With received empty, last("SAVED") stays null unless the second request broadcasts one.
        received.clear();
        app.startService(cacheIntent("SAVE_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        Host.run();
        assertNull(last("SAVED"));
    }

    @Test
    public void aTrackDownloadedBeforeAFileIsChosenStaysInThatFilesMap() {
        String uri = url("/song.mp3");
        send("DOWNLOAD", uri);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // The download finished before any current file was set; choosing a file afterwards must
        // still show the track as downloaded.
        cache.setCurrentFile("audio_cache.dat");
        Host.run();
        assertTrue(cache.isDownloaded(uri));
    }

    @Test
    public void aCancelWithoutExtrasIsPassedOn() {
        // FileDownloader broadcasts are not in setUp's filter, so the same receiver is registered
        // for CANCELLED as well.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The CANCEL intent carries no extras at all.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        Host.run();
        assertNotNull(last("CANCELLED"));
    }

    @Test
    public void aDownloadThatEndsAfterTheFileChangedUpdatesItsOwnFile() throws Exception {
        AudioCacheService cache = Host.bind(AudioCacheService.class);
        cache.setCurrentFile("Audio471545_cache.dat");
        Host.run();
        String uri = url("/song.mp3");
        // The download starts with Audio471545_cache.dat current, and the current file changes
        // before Host.run lets it finish.
        cache.downloadWithoutAutoplay(uri);
        cache.setCurrentFile("audio_cache.dat");
        Host.run();

        assertTrue(new File(last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH")).exists());
        // The finished entry is written to the map of the file that was current when the download
        // began, not to the one current when it ended.
        assertTrue(AudioCacheMap.load(app, "Audio471545_cache.dat").isCached(uri));
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void aBrokenMapFileIsReportedAndLeavesTheCacheEmpty() throws Exception {
        // Writes a map file whose only line names a state value that does not exist, so reading it
        // fails.
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath("audio_cache.dat"))) {
            out.write("state.x=NO_SUCH_STATE\n".getBytes("UTF-8"));
        }
        AudioCacheService cache = Host.bind(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        Host.run();
        assertEquals("", last("ERROR").getStringExtra(P + "extra.FILE"));
        assertFalse(cache.hasEntry("x"));
    }

    @Test
    public void aStoppedDownloadLeavesNoPartialFile() throws Exception {
        File dest = new File(app.getCacheDir(), "song.mp3");
        // A one-element array so the anonymous listener can write the stopping point.
        long[] stoppedAt = new long[1];
        DownloadTask.downloadFile(url("/song.mp3"), dest, "audio/*", null, new DownloadTask.DownloadListener() {
            @Override
            public void setTotalBytes(long total) {
                assertEquals(SONG.length, total);
            }

            @Override
            public int getUpdateThreshold() {
                // Reports progress every 1 MiB (1,048,576 bytes) of the 3 MiB body.
                return 1 << 20;
            }

            @Override
            public boolean onProgress(long downloadedBytes) {
                stoppedAt[0] = downloadedBytes;
                // Returning true on the first report stops the download.
                return true;
            }
        });
        // The stop came after at least one threshold's worth of bytes and before the whole body:
        // 1,048,576 <= stoppedAt < 3,145,728.
        assertTrue(stoppedAt[0] >= 1 << 20 && stoppedAt[0] < SONG.length);
        assertFalse(dest.exists());
    }
}
