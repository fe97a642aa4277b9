package com.LanvoTor.LaguDJButuhKasihSayang;

import android.content.Context;

/**
 * Player settings. The app offers no choice of player: every screen streams through AudioService.
 */
public class PodcastPreferences {

    /**
     * Always STREAM; the context is not used.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
