package com.LanvoTor.LaguDJButuhKasihSayang;

/**
 * How the screens play their tracks: streamed by AudioService.
 */
public enum PlayerType {
    /**
     * The only constant; PodcastPreferences.getPlayerType always returns it.
     */
    STREAM
}
