package com.LanvoTor.LaguDJButuhKasihSayang;

import static org.junit.Assert.assertEquals;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.Window;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Screen 471553: the shared job tests and error paths of ScreenSteps. Its track-info helpers show the
 * track's own title (never the title tag), and the year tag as well.
 */
public class Audio471553Test extends ScreenSteps<Audio471553> {
    public Audio471553Test() {
        super(Audio471553.class);
    }

    @Override
    TrackInfoTask<?, ?> trackInfoTask(Audio471553 screen) {
        return screen.currentInfoTask;
    }

    @Override
    @Test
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

    @Test
    public void anAssetWithoutTagsShowsItsOwnTitleAndDescription() throws Exception {
        Window info = trackInfo(start().get(), 1);
        assertEquals(Arrays.asList(track(1), View.GONE, "A short high test tone."),
                Arrays.asList(text(info, R.id.title_text), info.findViewById(R.id.artist_text).getVisibility(),
                        text(info, R.id.description_text)));
    }

    @Override
    @Test
    public void aMissingAssetReportsTheErrorAndShowsItsInfoWithoutTags() throws Exception {
        Audio471553 screen = startWith("missing.wav", "Gone", "file");
        row(screen, 0).performClick();
        Host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Gone", text(screen.getWindow(), R.id.track_title));
        Window info = trackInfo(screen, 0);
        assertEquals(Arrays.asList("Gone", "About Gone"), Arrays.asList(text(info, R.id.title_text), text(info, R.id.description_text)));
    }
}
