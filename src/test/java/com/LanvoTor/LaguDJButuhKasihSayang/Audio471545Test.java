package com.LanvoTor.LaguDJButuhKasihSayang;

/** Screen 471545: the shared job tests and error paths of ScreenSteps. */
public class Audio471545Test extends ScreenSteps<Audio471545> {
    public Audio471545Test() {
        super(Audio471545.class);
    }

    @Override
    TrackInfoTask<?, ?> trackInfoTask(Audio471545 screen) {
        return screen.trackInfoTask;
    }
}
