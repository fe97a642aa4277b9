/*
 * Drives AudioService through its start intents and its binder under Robolectric, with Host.media
 * making every MediaPlayer source a 1000 ms track that prepares at once. Each test hands the
 * service a playlist of asset files titled One and Two, then sends PLAY, PAUSE, PREV, NEXT and
 * STOP intents, and Host.run settles the service. The tests check the STATE_CHANGED sequence, the
 * current title and position, and the foreground notification. endTrack advances the main looper's
 * clock by one track length so the track ends and the playlist's repeat and shuffle rules pick
 * what follows. All broadcasts collect in one list that states() drains.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.LanvoTor.LaguDJButuhKasihSayang.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every local broadcast from setUp's filter, in order; states() empties it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Must run before the service is bound, so every player it builds sees 1000 ms sources;
        // getDuration and endTrack's 1000 ms step depend on this value.
        Host.media(1000);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR" }) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Binding creates the service, so tests can call it directly as well as through intents.
        service = Host.bind(AudioService.class);
    }

    /** The screen's playlist of the given asset files, titled One, Two, handed to the service. */
    private Playlist playlist(String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = "Audio471545/playlist_901011_417767_471545";
        // Two titles with empty description and track-type arrays; the key is the one the screen
        // uses.
        Playlist playlist = expander.expand(files, new String[] { "One", "Two" }, new String[0], new String[0]).build();
        service.setPlaylist(playlist);
        return playlist;
    }

    /**
     * An index below 0 leaves out TRACK_INDEX, for actions on the current track. send does not run
     * the host, so several intents can queue before a single Host.run.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        app.startService(intent);
    }

    /**
     * Drains broadcasts, so each call reports only the state changes since the previous call, and
     * other broadcast kinds are thrown away with them.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast.STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        broadcasts.clear();
        return states;
    }

    private void assertPlaying(String title) {
        Host.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(title, service.getCurrentTitle());
    }

    private void endTrack() {
        // Moves the main looper's clock forward 1000 ms, the length Host.media gave every source,
        // so the playing track reaches its end; Host.run then handles what follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Host.run();
    }

    @Test
    public void playsPausesSeeksAndSkipsWithItsNotification() {
        Playlist playlist = playlist("tone1.wav", "tone1.wav");
        send(P + "audio.action.PLAY", 1);
        assertPlaying("Two");
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // The second recorded broadcast carries the now-playing text for Two.
        assertEquals("Two", broadcasts.get(1).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Two", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, notification.actions.length);

        // Paused, the notification may go; play resumes the same track without preparing it again.
        send(service.getPauseAction(), -1);
        Host.run();
        assertTrue(service.isPaused());
        assertTrue(shadowOf(service).isForegroundStopped());
        send(service.getPlayAction(), 1);
        assertPlaying("Two");
        assertEquals(Arrays.asList("Paused", "Playing"), states());
        // states() emptied broadcasts just before, so the seek's broadcast is at index 0.
        service.seekTo(500);
        Host.run();
        assertEquals(500, broadcasts.get(0).getIntExtra(P + "extra.SEEK_POSITION", -1));

        // A pause while the track is being prepared leaves it prepared and waiting; a play
        // that follows such a pause before the track is ready starts it when it is.
        send(service.getPrevAction(), -1);
        // PREV and PAUSE run in one Host.run, so the pause lands while One is still being
        // prepared; its position stays 0.
        send(service.getPauseAction(), -1);
        Host.run();
        assertTrue(service.isPaused());
        assertEquals("One", service.getCurrentTitle());
        assertEquals(0, service.getPosition());
        // NEXT, PAUSE and PLAY queue together, so the play follows the pause before Two is ready.
        send(service.getNextAction(), -1);
        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 1);
        assertPlaying("Two");
        send(service.getNextAction(), -1);
        assertPlaying("One");
        send(service.getPauseAction(), -1);
        // After a stop, no notification, no track and position -1 are expected.
        send(service.getStopAction(), -1);
        Host.run();
        assertTrue(service.isStopped());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aTrackThatEndsIsFollowedAsRepeatAndShuffleSay() {
        Playlist playlist = playlist("tone1.wav", "tone1.wav");
        send(service.getPlayAction(), 0);
        Host.run();
        // One ends and Two follows under the default repeat mode; when Two ends the service stops.
        endTrack();
        assertPlaying("Two");
        endTrack();
        assertTrue(service.isStopped());

        // ONE_TRACK replays Two when it ends.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        Host.run();
        endTrack();
        assertPlaying("Two");
        // ALL_TRACKS wraps from the last track, Two, back to One.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        endTrack();
        assertPlaying("One");
        // With shuffle over two tracks, the test expects playback to go on and the current index
        // to be 0 after two more track ends.
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        endTrack();
        endTrack();
        Host.run();
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aMissingAssetStopsAndReportsTheError() {
        // The asset does not exist, so preparing it fails; the message names the track by its
        // title, One.
        playlist("missing.wav");
        send(service.getPlayAction(), 0);
        Host.run();
        assertTrue(service.isStopped());
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals("Unable to play One", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
