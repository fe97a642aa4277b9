package com.LanvoTor.LaguDJButuhKasihSayang;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays the current playlist in the background.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The running service, if any; the playlist managers hand it new playlists. */
    private static volatile AudioService runningService;

    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** A playlist manager loaded a playlist (on its worker thread). */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A playlist manager expanded a playlist (on its worker thread). */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Gives the running service the new copy of the playlist it plays. The copy takes over the
     * current track and playback state; a copy without the current track is not taken.
     */
    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = runningService;
        if (service == null || newPlaylist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Playlist current = service.getPlaylist();
                if (current == null || !current.isSameAs(newPlaylist)) {
                    return;
                }
                AudioItem item = service.getCurrentItem();
                int index = item != null ? newPlaylist.indexOf(item) : -1;
                if (item != null && index < 0) {
                    return;
                }
                newPlaylist.setCurrentIndex(index);
                newPlaylist.playbackState = current.playbackState;
                service.setPlaylist(newPlaylist);
            }
        });
    }
}
