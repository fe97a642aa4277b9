package com.LanvoTor.LaguDJButuhKasihSayang;

import java.util.Arrays;
import java.util.List;

/** Screen 471545: the shared job tests and error paths of ScreenSteps. Its helpers title the track info with the title tag. */
public class Audio471545Test extends ScreenSteps<Audio471545> {
    public Audio471545Test() {
        super(Audio471545.class);
    }

    @Override
    TrackInfoTask<?, ?> trackInfoTask(Audio471545 screen) {
        return screen.trackInfoTask;
    }

    @Override
    List<String> taggedInfo() {
        // The values the shared tests expect for a tagged track; the null stands for a tag the
        // file lacks.
        return Arrays.asList("Tone", "Band", "Tests", null, "A short low test tone.");
    }

    @Override
    String untaggedTitle(String trackTitle) {
        // The same string whatever the track's own title is.
        return app.getString(R.string.track_has_no_title);
    }
}
