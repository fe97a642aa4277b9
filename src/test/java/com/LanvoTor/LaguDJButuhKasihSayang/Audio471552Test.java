package com.LanvoTor.LaguDJButuhKasihSayang;

/** Screen 471552: the shared job tests and error paths of ScreenSteps. */
public class Audio471552Test extends ScreenSteps<Audio471552> {
    public Audio471552Test() {
        super(Audio471552.class);
    }

    @Override
    TrackInfoTask<?, ?> trackInfoTask(Audio471552 screen) {
        // This screen keeps its running lookup in trackInfoTask.
        return screen.trackInfoTask;
    }
}
