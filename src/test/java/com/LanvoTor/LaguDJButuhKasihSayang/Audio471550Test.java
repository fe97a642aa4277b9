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
 * Screen 471550: the shared job tests and error paths of ScreenSteps. Its track-info helpers title the
 * dialog with the track's own title, not the title tag, and show the year tag too.
 */
public class Audio471550Test extends ScreenSteps<Audio471550> {
    public Audio471550Test() {
        super(Audio471550.class);
    }

    @Override
    TrackInfoTask<?, ?> trackInfoTask(Audio471550 screen) {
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
        Audio471550 screen = startWith("missing.wav", "Gone", "file");
        row(screen, 0).performClick();
        Host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Gone", text(screen.getWindow(), R.id.track_title));
        Window info = trackInfo(screen, 0);
        assertEquals(Arrays.asList("Gone", "About Gone"), Arrays.asList(text(info, R.id.title_text), text(info, R.id.description_text)));
    }
}
