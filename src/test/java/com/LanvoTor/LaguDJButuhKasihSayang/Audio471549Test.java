package com.LanvoTor.LaguDJButuhKasihSayang;

/** Screen 471549: the shared job tests and error paths of ScreenSteps. */
public class Audio471549Test extends ScreenSteps<Audio471549> {
    public Audio471549Test() {
        super(Audio471549.class);
    }

    @Override
    TrackInfoTask<?, ?> trackInfoTask(Audio471549 screen) {
        // This screen keeps its running lookup in trackInfoTask.
        return screen.trackInfoTask;
    }
}
