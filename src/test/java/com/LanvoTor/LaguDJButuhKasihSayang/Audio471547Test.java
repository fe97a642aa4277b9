package com.LanvoTor.LaguDJButuhKasihSayang;

/** Screen 471547: the shared job tests and error paths of ScreenSteps. */
public class Audio471547Test extends ScreenSteps<Audio471547> {
    public Audio471547Test() {
        super(Audio471547.class);
    }

    @Override
    TrackInfoTask<?, ?> trackInfoTask(Audio471547 screen) {
        // This screen keeps its running lookup in pendingTask.
        return screen.pendingTask;
    }
}
