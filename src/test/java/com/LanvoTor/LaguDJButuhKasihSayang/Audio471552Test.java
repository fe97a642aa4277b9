package com.LanvoTor.LaguDJButuhKasihSayang;

import static org.junit.Assert.assertEquals;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.Window;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Screen 471552: the shared job tests and error paths of ScreenSteps. Its track-info helpers
 * (TrackInfoListener, TrackInfoApplier) keep the track's own title and show the year tag.
 */
public class Audio471552Test extends ScreenSteps<Audio471552> {
    public Audio471552Test() {
        super(Audio471552.class);
    }

    @Override
    TrackInfoTask<?, ?> trackInfoTask(Audio471552 screen) {
        return screen.trackInfoTask;
    }

    @Override
    @Test
    public void showsTheTagsOfAnAsset() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(name + "/tone1.wav");
        DataSource tone = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Window info = trackInfo(start().get(), 0);
        // The title is the track's own; the tags give artist and year.
        assertEquals(Arrays.asList(track(0), "Band", "2001", "A short low test tone."),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.year_text),
                        text(info, R.id.description_text)));
    }

    @Override
    @Test
    public void aMissingAssetReportsTheErrorAndShowsItsInfoWithoutTags() throws Exception {
        Audio471552 screen = startWith("missing.wav", "Gone", "file");
        row(screen, 0).performClick();
        Host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Gone", text(screen.getWindow(), R.id.track_title));
        Window info = trackInfo(screen, 0);
        assertEquals(Arrays.asList("Gone", "About Gone"), Arrays.asList(text(info, R.id.title_text), text(info, R.id.description_text)));
    }
}
