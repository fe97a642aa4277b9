package com.LanvoTor.LaguDJButuhKasihSayang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Screen 471551: the shared job tests and error paths of ScreenSteps, and where its own code differs. */
public class Audio471551Test extends ScreenSteps<Audio471551> {
    public Audio471551Test() {
        super(Audio471551.class);
    }

    @Override
    TrackInfoTask<?, ?> trackInfoTask(Audio471551 screen) {
        // This screen keeps its running lookup in pendingTask.
        return screen.pendingTask;
    }

    /** An asset that cannot be opened: this screen says it cannot get the track info and shows no dialog. */
    @Override
    @Test
    public void aMissingAssetReportsTheErrorAndShowsItsInfoWithoutTags() throws Exception {
        // The asset does not exist, so playback fails and the track is titled as unplayable.
        Audio471551 screen = startWith("missing.wav", "Gone", "file");
        row(screen, 0).performClick();
        Host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Gone", text(screen.getWindow(), R.id.track_title));
        // Info is asked for on the track that failed to play.
        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        // Only a toast reports the failure here.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No track-info dialog was opened after the progress dialog.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
    }
}
