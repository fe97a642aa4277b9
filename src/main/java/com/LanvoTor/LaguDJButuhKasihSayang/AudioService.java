package com.LanvoTor.LaguDJButuhKasihSayang;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist in the background. The screens bind to it, hand it their playlist and
 * start it with its play, pause, stop, previous and next actions; it reports its state, position,
 * track and errors by local broadcasts and shows the playback controls in a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.LanvoTor.LaguDJButuhKasihSayang.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.LanvoTor.LaguDJButuhKasihSayang.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.LanvoTor.LaguDJButuhKasihSayang.audio.action.STOP";
    private static final String ACTION_PREV = "com.LanvoTor.LaguDJButuhKasihSayang.audio.action.PREV";
    private static final String ACTION_NEXT = "com.LanvoTor.LaguDJButuhKasihSayang.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, if any; the playlist managers hand it new playlists. */
    private static volatile AudioService runningService;

    /** Where the next prepared track starts, in ms; the screens write 0 to start from the beginning. */
    public int startPosition;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /** Whether a track starts as soon as it is prepared; off, a prepared track waits paused. */
    private boolean autoStart;
    private int playerType;
    private MediaPlayer player;
    private boolean prepared;
    /** The track in the player and where it was read from. */
    private AudioItem loadedItem;
    private String loadedSource;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so handOver can reach the service; onDestroy clears it before releasing the
        // player.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        runningService = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extras, the player type keeps its last value and index -1 picks the
            // current track.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // prepared is already false when listeners hear Stopped.
            releasePlayer();
            setState(PlaybackState.Stopped);
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // Unlike next, previous is not checked and always restarts a track.
                playlist.previous();
                startTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        }
        // After being killed, the service is not restarted.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : "";
    }

    public PlaybackState getState() {
        return state;
    }

    /** A track is loaded: preparing, playing or paused. */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped && getCurrentItem() != null;
    }

    /** The position in the track in ms, or -1 before it is prepared. */
    public int getPosition() {
        // The player is read only while prepared; releasePlayer clears both together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length of the track in ms, or -1 when not known (not prepared yet, or a live stream). */
    public int getDuration() {
        int duration = prepared ? player.getDuration() : -1;
        // Both 0 and MediaPlayer's own -1 become -1.
        return duration > 0 ? duration : -1;
    }

    /** Seeks in the prepared track; a track still to be prepared will start there. */
    public void seekTo(int position) {
        if (prepared) {
            // The new position is broadcast from onSeekComplete.
            player.seekTo(position);
        } else {
            // Kept until onPrepared seeks there.
            startPosition = position;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** A track is being prepared, and plays when it is ready. */
    public boolean isActive() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The loaded track is played from its address rather than from the app's assets. */
    public boolean isStreaming() {
        return hasTrack() && !getCurrentItem().isAsset();
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Plays the track at the index, or the current one for an index out of range. The track already
     * in the player goes on: paused, it resumes; being prepared, it starts when ready.
     */
    private void play(int index) {
        // With no tracks nothing happens, and the state is unchanged.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with current index 3 plays track 3; with no valid current
            // index it plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The source is compared too, since the same uri under another folder is another file.
        if (state != PlaybackState.Stopped && item.isSameTrack(loadedItem) && getSource(item).equals(loadedSource)) {
            autoStart = true;
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            // A playing or preparing track is left as it is.
            return;
        }
        startTrack();
    }

    /** A playing track pauses; a track being prepared waits paused when it is ready. */
    private void pause() {
        // Cleared in every state, so a track prepared later waits paused.
        autoStart = false;
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    /** Prepares the playlist's current track in a new player; it starts when prepared. */
    private void startTrack() {
        // The old player goes first, so only one player exists at a time.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        // A playlist with no current item stops playback.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // play() compares these to tell whether the requested track is already loaded.
        loadedItem = item;
        loadedSource = getSource(item);
        autoStart = true;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The wake lock needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);

        // Sent before preparing, so screens show the new title even if preparing fails.
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        Intent textIntent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.NOW_PLAYING_TEXT", item.title);
        broadcastManager.sendBroadcast(textIntent);
        try {
            if (item.isAsset()) {
                // Assets are stored uncompressed, so the player reads them straight from the package.
                AssetFileDescriptor fd = getAssets().openFd(loadedSource);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps its own reference, so the descriptor can be closed once
                // setDataSource returns.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException e) {
            fail();
        }
    }

    /** Where an item is read from: an asset under the playlist's folder, or its address. */
    private String getSource(AudioItem item) {
        // For example, folder "music" and "a.mp3" give "music/a.mp3"; with an empty folder or a
        // web url the uri is unchanged. playlist must not be null.
        return item.isAsset() && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Position 0 needs no seek. The reset makes the next track start at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        if (autoStart) {
            mp.start();
            setState(PlaybackState.Playing);
        } else if (state != PlaybackState.Paused) {
            setState(PlaybackState.Paused);
        }
    }

    /** At the end of a track the playlist moves on as its repeat and shuffle modes say, or playback ends. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance returns false when there is no track to go to.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack();
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so onCompletion is not called as well.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.SEEK_POSITION", mp.getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    /** The track cannot be played: playback stops, then the error is reported with its title. */
    private void fail() {
        String message = getString(R.string.audio_error_playing, getCurrentTitle());
        releasePlayer();
        // STATE_CHANGED goes out before ERROR.
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast("ERROR");
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player.
        prepared = false;
    }

    /** Keeps the state in the playlist too, updates the notification and broadcasts the change. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps the state so handOver can carry it to a new copy.
            playlist.playbackState = newState;
        }
        updateNotification();
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.STATE", newState.name());
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Playing (or preparing) runs in the foreground with the notification; paused, the notification
     * stays and can be dismissed; stopped, it goes.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // true removes the notification too.
            stopForeground(true);
            return;
        }
        boolean paused = state == PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getCurrentTitle())
                .setContentText(getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(!paused)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_notification_previous),
                        getActionIntent(ACTION_PREV, 1))
                .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                        getString(paused ? R.string.audio_notification_play : R.string.audio_notification_pause),
                        getActionIntent(paused ? ACTION_PLAY : ACTION_PAUSE, paused ? 2 : 3))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_notification_next),
                        getActionIntent(ACTION_NEXT, 4));
        if (playlist != null && playlist.id.length() > 0) {
            // The playlist's id is the class name of the screen that owns it.
            Intent screen = new Intent().setClassName(this, playlist.id);
            // Lets the screen tell it was opened from the notification.
            screen.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
        }
        Notification notification = builder.build();
        if (paused) {
            // The notification stays and is updated; not being ongoing, it can be dismissed.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            // Also posts or updates the notification under the same id.
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Each action has its own request code (1 to 4).
     */
    private PendingIntent getActionIntent(String action, int requestCode) {
        return PendingIntent.getService(this, requestCode, new Intent(action, null, this, AudioService.class), 0);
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
        // Read once, so the posted task uses the same service even if it is cleared meanwhile.
        final AudioService service = runningService;
        if (service == null || newPlaylist == null) {
            return;
        }
        // Posted to the main thread because the service's fields are changed there, not on the
        // manager's worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Playlist current = service.getPlaylist();
                // Only a copy of the playlist being played is taken.
                if (current == null || !current.isSameAs(newPlaylist)) {
                    return;
                }
                AudioItem item = service.getCurrentItem();
                // With no current track, the index is -1.
                int index = item != null ? newPlaylist.indexOf(item) : -1;
                if (item != null && index < 0) {
                    return;
                }
                newPlaylist.setCurrentIndex(index);
                // The player and loadedItem stay, so play() still matches the track by uri and
                // title.
                newPlaylist.playbackState = current.playbackState;
                service.setPlaylist(newPlaylist);
            }
        });
    }
}
