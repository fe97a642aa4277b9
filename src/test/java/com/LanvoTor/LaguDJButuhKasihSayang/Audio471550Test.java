package com.LanvoTor.LaguDJButuhKasihSayang;

/** Screen 471550: the shared job tests and error paths of ScreenSteps. */
public class Audio471550Test extends ScreenSteps<Audio471550> {
    public Audio471550Test() {
        super(Audio471550.class);
    }

    @Override
    TrackInfoTask<?, ?> trackInfoTask(Audio471550 screen) {
        // This screen keeps its running lookup in pendingTask.
        return screen.pendingTask;
    }
}
