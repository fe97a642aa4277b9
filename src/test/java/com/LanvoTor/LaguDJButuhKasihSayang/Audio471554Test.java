package com.LanvoTor.LaguDJButuhKasihSayang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Screen 471554: the shared job tests, and where its own track-info helpers act otherwise. */
public class Audio471554Test extends ScreenSteps<Audio471554> {
    public Audio471554Test() {
        super(Audio471554.class);
    }

    @Override
    TrackInfoTask<?, ?> trackInfoTask(Audio471554 screen) {
        // This screen keeps its running lookup in trackInfoTask.
        return screen.trackInfoTask;
    }

    /** An asset that cannot be opened: this screen closes the progress and says so instead of showing the info. */
    @Test
    @Override
    public void aMissingAssetReportsTheErrorAndShowsItsInfoWithoutTags() throws Exception {
        // The asset does not exist, so the lookup for it fails.
        Audio471554 screen = startWith("missing.wav", "Gone", "file");
        row(screen, 0).performClick();
        Host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Gone", text(screen.getWindow(), R.id.track_title));
        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // After the failure, the field no longer holds the lookup.
        assertNull(screen.trackInfoTask);
        // The screen is not marked as showing the track info.
        assertFalse(screen.showingTrackInfo);
    }
}
