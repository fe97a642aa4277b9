package com.LanvoTor.LaguDJButuhKasihSayang;

/** Screen 471548: the shared job tests and error paths of ScreenSteps. */
public class Audio471548Test extends ScreenSteps<Audio471548> {
    public Audio471548Test() {
        super(Audio471548.class);
    }

    @Override
    TrackInfoTask<?, ?> trackInfoTask(Audio471548 screen) {
        // This screen keeps its running lookup in pendingTask.
        return screen.pendingTask;
    }
}
