package com.LanvoTor.LaguDJButuhKasihSayang;

/**
 * The stats a SHOUTcast server reports for its stream: the song now playing, whether the source
 * is online, the listener counts and the bitrate.
 */
public class ShoutcastInfo {
    /**
     * Every count is 0. empty() always returns this same object, so its public counts are shared
     * by all callers.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String songTitle;

    /**
     * Package-private, so code outside the package gets an instance only through empty().
     */
    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one shared "no stats" instance; callers test for it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Final, unlike the public counts, so it keeps the value given at construction.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
