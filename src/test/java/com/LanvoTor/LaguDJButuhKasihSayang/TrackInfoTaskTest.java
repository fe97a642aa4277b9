/*
 * Tests the background tasks that fetch a stream server's stats page and read track tags, under
 * Robolectric. A local HttpServer on a free port answers every path with the status and page held
 * in fields, and records the path and User-Agent it was asked for. Those fields are volatile
 * because the handler runs on the server's own thread. Every callback appends to calls, so each
 * test asserts the exact sequence of results. After waiting on a task, each helper calls Host.run
 * before calls is checked.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Results in arrival order: a ShoutcastInfo or TrackMetadata from a load, or a "url code"
     * string from onError.
     */
    private final List<Object> calls = new ArrayList<>();
    private HttpServer server;
    private volatile String requested;
    private volatile int status = 200;
    private volatile String page;

    @After
    public void stopServer() {
        if (server != null) {
            // stop(0) frees the port without delay. The null check covers the tests that never
            // started a server.
            server.stop(0);
        }
    }

    /** Starts the stream's server and returns the stream url. */
    private String serve() throws Exception {
        // Port 0 binds any free port, which is read back from getAddress when the url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested = exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void fetch(String url) throws Exception {
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
            @Override
            public void onLoaded(ShoutcastInfo info) {
                calls.add(info);
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url + " " + code);
            }
        });
        task.execute(url);
        // Waits at most ten seconds for the background work. A timeout throws and fails the test.
        task.get(10, TimeUnit.SECONDS);
        Host.run();
    }

    private TrackMetadata tags(TrackInfoTask<?, TrackMetadata> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        Host.run();
        assertEquals(1, calls.size());
        return (TrackMetadata) calls.get(0);
    }

    @Test
    public void fetchesTheStatsPageOfTheStreamsServer() throws Exception {
        page = "<html><head></head><BODY>12,1,30,100,9,128,Artist - Song, Live</BODY></html>";
        fetch(serve());
        // The task asks for /7.html on the stream's host, not the /stream path, and sends a
        // Mozilla/5.0 agent.
        assertEquals("/7.html Mozilla/5.0", requested);
        assertEquals(1, calls.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        // The six leading comma-separated numbers fill these fields in order. The remainder,
        // commas included, becomes the song title.
        assertEquals(Arrays.asList(12, 1, 30, 100, 9, 128), Arrays.asList(info.currentListeners, info.online,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Artist - Song, Live", info.getSongTitle());
    }

    @Test
    public void reportsAServerWithoutStatsAndAnUnreachableOne() throws Exception {
        String url = serve();
        page = "<html><body>Stream is up, listen here</body></html>";
        fetch(url);
        status = 404;
        fetch(url);
        server.stop(0);
        fetch(url);
        // Each fetch adds two entries: the error first, then what onLoaded received. A page
        // without stats gives -3, the 404 gives -1, and the stopped server gives -2 followed by a
        // null info.
        assertEquals(Arrays.asList(url + " -3", ShoutcastInfo.empty(), url + " -1", ShoutcastInfo.empty(), url + " -2", null), calls);
    }

    @Test
    public void readsTheTagsOfAnAssetAndNoneOfAStream() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio471545/tone1.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The shadow returns these tags only for a data source with the same descriptor, offset
        // and length the task opens. Album is never set, so it reads back as null.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        MetadataCallback callback = metadata -> calls.add(metadata);
        TrackMetadata metadata = tags((TrackInfoTask<?, TrackMetadata>) new AssetMetadataTask(callback).execute(afd));
        assertEquals(Arrays.asList("Tone", "Band", null, "2018"),
                Arrays.asList(metadata.title, metadata.artist, metadata.album, metadata.year));

        calls.clear();
        // Nothing listens on port 1, so the stream task delivers a single null.
        assertNull(tags((TrackInfoTask<?, TrackMetadata>) new StreamMetadataTask(callback).execute("http://127.0.0.1:1/none.mp3")));
    }
}
