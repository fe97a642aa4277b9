package com.LanvoTor.LaguDJButuhKasihSayang;

/** Screen 471553: the shared job tests and error paths of ScreenSteps. */
public class Audio471553Test extends ScreenSteps<Audio471553> {
    public Audio471553Test() {
        super(Audio471553.class);
    }

    @Override
    TrackInfoTask<?, ?> trackInfoTask(Audio471553 screen) {
        // This screen keeps its running lookup in currentInfoTask.
        return screen.currentInfoTask;
    }
}
