package com.LanvoTor.LaguDJButuhKasihSayang;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen 471551: the shared job tests and error paths of ScreenSteps, and where its own code differs. */
public class Audio471551Test extends ScreenSteps<Audio471551> {
    public Audio471551Test() {
        super(Audio471551.class);
    }

    @Override
    TrackInfoTask<?, ?> trackInfoTask(Audio471551 screen) {
        return screen.pendingTask;
    }

    /** This screen's tag callback keeps the playlist title and shows album and year from the tags. */
    @Override
    @Test
    public void showsTheTagsOfAnAsset() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(name + "/tone1.wav");
        DataSource tone = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Window info = trackInfo(start().get(), 0);
        assertEquals(Arrays.asList(track(0), "Band", "Tones", "2024", "A short low test tone."),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.year_text), text(info, R.id.description_text)));
    }

    /** An asset that cannot be opened: this screen says it cannot get the track info and shows no dialog. */
    @Override
    @Test
    public void aMissingAssetReportsTheErrorAndShowsItsInfoWithoutTags() throws Exception {
        Audio471551 screen = startWith("missing.wav", "Gone", "file");
        row(screen, 0).performClick();
        Host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Gone", text(screen.getWindow(), R.id.track_title));
        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No track-info dialog was opened after the progress dialog.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
    }

    /** A stream server without a stats page: its info shows without stats, and the next time without asking it again. */
    @Test
    public void aStreamWithoutAStatsPageShowsItsInfoAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = "<html><body>no stats here</body></html>".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Audio471551 screen = startWith("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "Radio", "live");
        for (int ask = 1; ask <= 2; ask++) {
            Window info = trackInfo(screen, 0);
            assertEquals(Arrays.asList("Radio", "About Radio"), Arrays.asList(text(info, R.id.title_text), text(info, R.id.description_text)));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            Host.run();
        }
        assertEquals(1, asked.get());
    }
}
