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
 * Screen 471549: the shared job tests and error paths of ScreenSteps. Its track-info helpers show the
 * track's own title, not the title tag, and the album and year tags too.
 */
public class Audio471549Test extends ScreenSteps<Audio471549> {
    public Audio471549Test() {
        super(Audio471549.class);
    }

    @Override
    TrackInfoTask<?, ?> trackInfoTask(Audio471549 screen) {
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
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Window info = trackInfo(start().get(), 0);
        assertEquals(Arrays.asList(track(0), "Band", "Tests", "1999", "A short low test tone."), Arrays.asList(text(info, R.id.title_text),
                text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text), text(info, R.id.description_text)));
    }

    @Test
    public void anAssetWithoutTagsShowsItsOwnTitleAndDescription() throws Exception {
        Window info = trackInfo(start().get(), 1);
        assertEquals(Arrays.asList(track(1), "A short high test tone."), Arrays.asList(text(info, R.id.title_text), text(info, R.id.description_text)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Override
    @Test
    public void aMissingAssetReportsTheErrorAndShowsItsInfoWithoutTags() throws Exception {
        Audio471549 screen = startWith("missing.wav", "Gone", "file");
        row(screen, 0).performClick();
        Host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Gone", text(screen.getWindow(), R.id.track_title));
        Window info = trackInfo(screen, 0);
        assertEquals(Arrays.asList("Gone", "About Gone"), Arrays.asList(text(info, R.id.title_text), text(info, R.id.description_text)));
    }
}
