package com.LanvoTor.LaguDJButuhKasihSayang;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.Window;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen 471554: the shared job tests, and where its own track-info helpers act otherwise. */
public class Audio471554Test extends ScreenSteps<Audio471554> {
    public Audio471554Test() {
        super(Audio471554.class);
    }

    @Override
    TrackInfoTask<?, ?> trackInfoTask(Audio471554 screen) {
        return screen.trackInfoTask;
    }

    /** This screen's metadata helper keeps the playlist's title and shows the year tag too. */
    @Test
    @Override
    public void showsTheTagsOfAnAsset() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(name + "/tone1.wav");
        DataSource tone = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Window info = trackInfo(start().get(), 0);
        assertEquals(Arrays.asList(track(0), "Band", "1999", "A short low test tone."),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.year_text),
                        text(info, R.id.description_text)));
    }

    /** An asset that cannot be opened: this screen closes the progress and says so instead of showing the info. */
    @Test
    @Override
    public void aMissingAssetReportsTheErrorAndShowsItsInfoWithoutTags() throws Exception {
        Audio471554 screen = startWith("missing.wav", "Gone", "file");
        row(screen, 0).performClick();
        Host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Gone", text(screen.getWindow(), R.id.track_title));
        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(screen.trackInfoTask);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void aStreamWithoutAStatsPageIsAskedOnceThenShownWithoutStats() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = "<html><body>not stats</body></html>".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Audio471554 screen = startWith("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "Radio", "live");
        for (int i = 0; i < 2; i++) {
            Window info = trackInfo(screen, 0);
            assertEquals(Arrays.asList("Radio", "About Radio"), Arrays.asList(text(info, R.id.title_text), text(info, R.id.description_text)));
        }
        assertEquals(1, asked.get());
    }
}
