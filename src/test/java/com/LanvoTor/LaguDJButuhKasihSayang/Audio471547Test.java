package com.LanvoTor.LaguDJButuhKasihSayang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.Window;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Screen 471547: the shared job tests and error paths of ScreenSteps. Its track-info helpers title the
 * dialog with the track's own title, not the title tag, and show the year tag too; its load callback keeps
 * the url of a stream without a stats page in lastHtml.
 */
public class Audio471547Test extends ScreenSteps<Audio471547> {
    public Audio471547Test() {
        super(Audio471547.class);
    }

    @Override
    TrackInfoTask<?, ?> trackInfoTask(Audio471547 screen) {
        return screen.pendingTask;
    }

    @Test
    @Override
    public void showsTheTagsOfAnAsset() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(name + "/tone1.wav");
        DataSource tone = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Window info = trackInfo(start().get(), 0);
        assertEquals(Arrays.asList(track(0), "Band", "Tests", "1999", "A short low test tone."),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.year_text), text(info, R.id.description_text)));
    }

    @Test
    public void aTrackWithoutTagsShowsItsOwnTitleAndDescription() throws Exception {
        Window info = trackInfo(start().get(), 1);
        assertEquals(Arrays.asList(track(1), "A short high test tone.", View.GONE),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.description_text), info.findViewById(R.id.artist_text).getVisibility()));
    }

    @Test
    @Override
    public void aMissingAssetReportsTheErrorAndShowsItsInfoWithoutTags() throws Exception {
        Audio471547 screen = startWith("missing.wav", "Gone", "file");
        row(screen, 0).performClick();
        Host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Gone", text(screen.getWindow(), R.id.track_title));
        Window info = trackInfo(screen, 0);
        assertEquals(Arrays.asList("Gone", "About Gone"), Arrays.asList(text(info, R.id.title_text), text(info, R.id.description_text)));
    }

    @Test
    public void aStreamWithoutAStatsPageIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        Audio471547 screen = startWith("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "Radio", "live");
        assertEquals("Radio", text(trackInfo(screen, 0), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        assertNull(screen.pendingTask);
        assertEquals(Arrays.asList("Radio", "About Radio", 1),
                Arrays.asList(text(ShadowDialog.getLatestDialog().getWindow(), R.id.title_text),
                        text(ShadowDialog.getLatestDialog().getWindow(), R.id.description_text), asked.get()));
    }
}
