/*
 * Shows a list of audio tracks with a mini player (play, pause, previous, next, seek bar, shuffle
 * and repeat) and hands playback to a bound AudioService. The playlist is either built at once
 * from resource arrays or, when it can be expanded, loaded and expanded by the
 * Audio471554_PlaylistManager service, which answers through local broadcasts and hands the
 * Playlist object over through a static field. Broadcast receivers are registered in onStart and
 * unregistered in onStop, and they turn service state and position updates into seek bar, time,
 * title and button changes. Shuffle and repeat modes are kept in a SharedPreferences file and
 * reapplied to every playlist the activity receives. A per-track context menu can set a track as
 * ringtone, notification or alarm sound after the needed permission steps, share a track, manage
 * downloads and show a track info dialog filled by background metadata tasks.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons, and it is also the
 * PlaylistAdapter's item-click and context-menu listener, so a row tap arrives in onItemClick and
 * a long press in onCreateTrackContextMenu.
 */
public class Audio471554 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate resolves it once through AppTextHelper, and the share
     * actions use it for the fallback "listening to" text.
     */
    int appNameResId = -1;

    /* 저장 권한 요청 시 쓰는 요청 코드. */
    private int permissionRequestCode = -1;
    /**
     * With permissionRequestCode above, this holds one pending sound request (request code 1
     * ringtone, 2 notification, 3 alarm, plus the playlist index) across the write-settings screen
     * and the runtime permission dialog; -1 in both means nothing is pending, and each path that
     * finishes or abandons a request resets both.
     */
    private int permissionItemIndex = -1;

    /* 재생 모드. */
    private PlayerType playerType = PlayerType.STREAM;

    /* 토스트. */
    private Toast toast = null;

    /* 색상 구성표. */
    private int toolbarColor;
    /**
     * Both colors start with the same placeholder and are replaced by applyThemeColors when a
     * theme or toolbar color resolves; selectedColor tints active controls, and inactiveColor
     * tints the shuffle and repeat indicators while they are off.
     */
    private int selectedColor = -536870913;
    private int inactiveColor = -536870913;

    /* 서비스 및 리시버. */
    private boolean serviceBinding = false;
    /**
     * serviceBinding is set when bindService is called, and serviceBound once onServiceConnected
     * runs; onStart binds only while both are false, and onStop unbinds whenever serviceBinding is
     * set, so a bind still in flight is also undone.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects, so no loader outlives the connection it belonged
     * to.
     */
    private CacheLoader pendingLoader;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /* 오디오 항목 처리 옵션. */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /* 트랙 정보 */
    private View trackInfoView;
    /**
     * The trackInfo fields below hold what the track info dialog (id 2) shows; onSaveInstanceState
     * writes them all and onCreate reads them back, so an open dialog is rebuilt with the same
     * text and scroll position after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The running metadata task, if any; cancelled from the progress dialog's cancel listener and
     * from onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched, or null when no fetch is pending; it is parcelled into
     * the saved state so a fetch in progress is known after a restore.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * True while dialog 2 is showing; its OK button and cancel listener set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * Compared by isUrlChanged against a live stream's URI to decide whether to fetch its
     * metadata; volatile because it may be read by threads other than the main one.
     */
    volatile String lastBadStatsUrl;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing; several
     * handlers compare it with the no_track string to decide whether they may overwrite the title.
     */
    private String statusText;

    /* Views 및 adapters. */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /* 재생List. */
    private Playlist playlist;
    /**
     * Asks for the first track to be played once both the playlist and the service are ready;
     * refreshAdapter and onServiceConnected clear it after acting.
     */
    private boolean pendingRefresh;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no automatic start,
     * and it is reset to -1 once the request has been used.
     */
    private int autoPlayTrack = -1;

    /* 재개될 때마다 재생List를 확장해야 하는지 여부. */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Remembers that the refresh progress should be shown but the menu item did not exist yet;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressPending;

    /* 화면 회전. */
    private int displayRotation = -1;

    /**
     * Stored preference first, then the activity's playlist, then the service, then SEQUENTIAL.
     * Enum valueOf throws IllegalArgumentException for a name it does not know instead of
     * returning null, so the fallback chain runs only when getPrefs yields null.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode mode = null;
        if (prefs != null) {
            String modeKey = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(modeKey);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getPlaylistMode, for the repeat mode under the "REPEAT_MODE" key with
     * OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeKey = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeKey);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * One private file holds both PLAYLIST_MODE and REPEAT_MODE; it is a separate file from
     * getPreferences, which stores the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.LanvoTor.LaguDJButuhKasihSayang.AudioActivity", Context.MODE_PRIVATE);
    }

    /* 일시 정지 시 현재 시간 깜박임 처리. */
    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time view between visible and invisible, so the elapsed time
     * blinks while paused; the Paused state starts the blinker, and resetBlink stops it and leaves
     * the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is built, so it posts to the main thread; the dialog work that
     * follows metadata fetches goes through it.
     */
    private final Handler handler = new Handler();

    /* 구성 변경으로 인스턴스가 유지되는지 여부. */
    private boolean retainedInstance;

    /* 작업 메뉴 항목. */
    private MenuItem refreshMenuItem;

    /**
     * Reads the service position into the seek bar and time label, then schedules itself again
     * after 1000 ms only while the service is still playing, so the updates stop by themselves on
     * pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the service's STATE_CHANGED, POSITION_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR broadcasts; every broadcast is dropped
     * unless the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            /* 이 활동의 재생 목록과 관련이 없는 서비스 업데이트를 무시합니다. */
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            /* 상태 업데이트의 추가 필드를 가져옵니다. */
            if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.STATE");
                intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name; valueOf throws for any
                // other name or for null.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing shows the new title and the pause button at once and puts the
                    // position back to zero before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // After a stop the title is cleared, unless it currently reads the no_track
                    // text, which is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi reloads duration, position and title and restarts the
                    // one-second progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // While paused only the play button shows, and the elapsed time blinks.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Any state change redraws the rows so the per-track indicators follow the
                // service; recyclerView is assumed set up by onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Registered in onStart for the playlist manager's result broadcasts; each result object is
     * read from Audio471554_PlaylistManager.getLastPlaylist, never from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the activity's old one; it is true when the service has no
                // playlist or holds the same one, and only then is the new playlist handed to the
                // service below.
                boolean serviceHoldsPlaylist = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Both modes are read before the field changes and then forced onto the loaded
                // playlist, so the modes kept in preferences win over whatever the loaded data
                // held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                // The manager service passes the loaded playlist through a static field rather than
                // through the broadcast intent. A null here means nothing is applied, and the
                // repeat and shuffle modes saved in preferences are not reapplied.
                Playlist loadedPlaylist = Audio471554_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // Links the new playlist to the service's so the current index and playback
                    // state carry over, then rebuilds the list and both indicators.
                    setPlaylistLinked(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right away writes the reapplied modes back through the manager.
                    savePlaylist();
                    if (serviceHoldsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // If the service is paused on this playlist, the blinking time is restarted,
                    // because refreshPlaybackUi alone does not start it.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            AudioService.PlaybackState serviceState = audioService.getState();
                            if (serviceState == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was stored (none, or older than the requested maximum age), so
                // the playlist is expanded again from the resource arrays.
                expandPlaylist();
            }
            else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the PLAYLIST_LOADED steps, but it does not save here, since
                // expandPlaylist asks the manager to save after expanding, and it always hides the
                // refresh progress, even when no playlist came back.
                boolean serviceHoldsPlaylist = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio471554_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    setPlaylistLinked(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceHoldsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be null or a PlaylistStatus name. Only an expansion error
                // changes the screen, by hiding the refresh progress; load and save errors leave
                // it as it is.
                String statusName = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.STATUS");
                PlaylistStatus status = statusName == null ? null : PlaylistStatus.valueOf(statusName);
                if (status != null) {
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /* 오디오 서비스에 연결되면 표시를 업데이트합니다. */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; serviceRef.get() can give null, and the checks
            // below treat a null service as not connected.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    AudioService.PlaybackState serviceState = audioService.getState();
                    if (serviceState == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Reconciles the two playlists. If the service has none, or an empty one, the
            // activity's playlist is handed over without starting playback. If it holds the same
            // playlist, the activity takes the service's instance so both share one current index
            // and state. Any other playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track requested by the launching intent wins over a pending refresh; both
                // requests are cleared so neither runs twice.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are redrawn here because getPlaylistMode and getRepeatMode can fall
            // back to the service's modes once it is known.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Stores the bound cache service, selects "audio_cache.dat" as its current file, then
            // calls loadAndMerge with this activity's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio471554_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /* 작업 후 미디어 색 구성표를 설정하고 미니 플레이어를 활성화합니다. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything registers receivers; onStart and onStop use it for all three
        // receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio471554_activity_title);

        // The stub is filled with the music_controls layout; View.NO_ID as the inflated id lets
        // the inflated root keep the id from its layout file, and the buttons looked up below live
        // in that layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility later; the other buttons only need the listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView must exist in audio_main: several later methods call
        // recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppTextHelper.getAppNameResId(this);
        }

        /* 트랙 정보를 표시 중이거나 가져오는 중이었는지 여부. */
        boolean trackInfoRestored;
        if (savedInstanceState != null) {
            // ShowingTrackInfo from the saved state starts trackInfoRestored, and a saved pending
            // item also sets it; together they choose the maximum playlist age below.
            trackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRestored;
            // The key must match the one written in onSaveInstanceState.
            lastBadStatsUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is shown again at once, before the service reconnects and may
            // replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the refresh-menu flags so the progress request and the refresh item survive
            // a rotation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoRestored = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The track to play once playlist and service are ready, or -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;
        // When the manager is idle, the playlist is either loaded or expanded by the manager
        // service, which answers by broadcast, or built here from resources at once. When the
        // manager is busy, its pending broadcast delivers the playlist later.
        if (!Audio471554_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio471554_track_types, R.array.Audio471554_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A fresh launch with no track info on screen accepts a stored playlist up to one
                // day old. A rotation, or a restore while track info was showing or being
                // fetched, passes 0 as the maximum age instead.
                long maxAge = !showingTrackInfo && !trackInfoRestored ? DateUtils.DAY_IN_MILLIS : 0L;
                // Asks the manager to load the saved playlist; the result comes back as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                startPlaylistLoad(maxAge);
            }
            else {
                // A non-expandable playlist is built straight from the four resource arrays, with
                // the stored modes and this class's name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio471554/playlist_901011_417767_471554";
                expander = expander.withResources(this, R.array.Audio471554_track_files, R.array.Audio471554_track_titles, R.array.Audio471554_track_descriptions, R.array.Audio471554_track_types);
                expander.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
                expander.playlistMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                this.playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // On a fresh launch the flags are computed here; after a restore the saved values read
            // above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio471554_track_types, R.array.Audio471554_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running shows the refresh progress, or records it in
            // progressPending until the menu exists.
            if (Audio471554_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);

        // The rotation at creation time is recorded in displayRotation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        /* Theme 색 구성표를 응용 프로그램 색 구성표로 설정합니다. */
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no toolbar swatch color, so the controls keep their background; the text color is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * With textColor -1 the color comes from the toolbar theme's primary text; if no toolbar theme
     * attribute resolves, selectedColor keeps its previous value. inactiveColor is a secondary
     * shade derived from selectedColor when a theme exists, and otherwise equals selectedColor.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                selectedColor = textColor;
            }
        }
        else {
            selectedColor = textColor;
        }

        inactiveColor = selectedColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), selectedColor);
        }

        // Play, pause, prev, next and the two time labels use selectedColor; shuffle and repeat
        // start with inactiveColor until updateShuffleIndicator or updateRepeatIndicator runs.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(selectedColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(selectedColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(selectedColor);
        }
    }

    /**
     * maxAge is the oldest saved playlist the manager should accept; 0 and a day are the values
     * passed by this class.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.action.LOAD", null, this, Audio471554_PlaylistManager.class);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", "Audio471554_playlist.json");
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /* 새 재생 목록을 서비스의 재생 목록과 연결하고 현재 트랙과 재생 상태를 이어받습니다. */
    private void setPlaylistLinked(Playlist playlist) {
        // Does nothing without a service or a new playlist. When the service already holds a
        // playlist that neither equals the activity's current one nor is the same as the new one,
        // the method returns without handing anything over, so another screen's playback is not
        // replaced.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's current index is kept only if it still points at the service's
                    // current item; otherwise the item is looked up in the new playlist, first as
                    // an item and then by URI. Example: the service plays the URI of entry 3 and
                    // the new list has that URI at 5, so the index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied only when the service had a playlist; the new
                // playlist is handed to the service even when it had none.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, so the rows'
     * listeners stay the same.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio471554));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The position comes from the activity-scoped preferences that savePlaybackState writes,
        // so the list reopens where the user left it.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // An intent track, or track 0 for a pending refresh, starts only when the service reports
        // isActive, or when it is paused on a different playlist; in every other case the request
        // is dropped.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending refresh this returns before the flag reset below, and nothing
                // else is left to do.
                if (!pendingRefresh) {
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * The manager reads the playlist from its static field when the SAVE command runs, and writes
     * it to Audio471554_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.action.SAVE", null, this, Audio471554_PlaylistManager.class);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", "Audio471554_playlist.json");
        // The playlist is handed to the manager through the static field before the service is
        // started, so the save sees the current object.
        Audio471554_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist carrying the key, modes and id, and passes the resource
     * ids it expands from; SAVE_AFTER_EXPANDING makes it store the result, and the answer arrives
     * as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio471554_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio471554/playlist_901011_417767_471554";
        expander.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio471554_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILES_RES_ID", R.array.Audio471554_track_files);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio471554_track_titles);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio471554_track_descriptions);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio471554_track_types);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", "Audio471554_playlist.json");
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh progress shows until PLAYLIST_EXPANDED, an expansion error or onStop hides
        // it.
        showRefreshItem();
    }

    /**
     * Only acts once the time view has been looked up, so the blinker is not stopped before there
     * is a view to show.
     */
    private void resetBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks up the seek bar if it is not cached, then shows position zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True whenever the service holds this activity's playlist, whatever the playback state, and
     * false while the service is not bound.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop clears the cached reference.
     * While the service holds this playlist the controls follow it; otherwise they are reset and
     * disabled and the title shows no_track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown text only when the view is not cached
                    // yet, nothing was shown, or no_track is shown; playTrackAt clears
                    // trackTitleView so a new track always gets its title.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    String currentTime = null;
                    int currentPosition = audioService.getPosition();
                    if (currentPosition == -1) {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    }

                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00". Example: 185000 goes to TimeFormatter.format
                    // and also sets the seek bar maximum.
                    String durationTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(durationTime);

                    // Starts the one-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags act: the service seeks only when it holds this playlist, and the
                // time label follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The service is known to be non-null here, since this branch needs
                // isCurrentPlaylistPlaying.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                /* 이 재생 목록이 재생 중이 아니므로 컨트롤을 비활성화합니다. */
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                // Redraws the rows so no track keeps showing a playing indicator.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /* 목록 위치, 재생 상태 및 현재 트랙을 저장합니다. */
    private void savePlaybackState() {
        // The first fully visible row is stored as listIndex, with 0 when none is fully visible;
        // the playback state name and current index are stored only when a playlist exists, and
        // commit writes them before the method returns.
        if (layoutManager != null) {
            int firstItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPos == RecyclerView.NO_POSITION) {
                firstItemPos = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemPos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /* 인스턴스 상태를 저장합니다. */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only while a fetch is pending; onCreate treats its presence as track info to
        // restore.
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStatsUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog view only while the dialog is showing;
        // otherwise the value is not written, and onCreate reads it back as 0.
        if (showingTrackInfo) {
            View scrollView = null;
            if (trackInfoView != null) {
                scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /* 구성 변경으로 인스턴스가 유지됨을 표시합니다. */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before API 23 (M) there is no runtime check, so writing system settings counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * One Toast is reused, so a new message replaces the previous text rather than queueing behind
     * it; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back-press
     * or outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request 50 is the return from the write-settings screen. If the permission is now granted,
     * the saved request moves on to the storage step; otherwise the saved request is discarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        /* 50: 시스템 설정 쓰기 권한 요청 */
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionItemIndex != -1)) {
                    requestStoragePermission(permissionRequestCode, permissionItemIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Saves the request before asking, because the settings screen is another activity and the
     * answer returns later in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Opens the settings page for this package only.
                            intent.setData(Uri.parse("package:com.LanvoTor.LaguDJButuhKasihSayang"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
            }
        );
    }

    /**
     * Three outcomes: ask with an explanation first, ask directly, or, when already granted, apply
     * the sound at once and clear the saved request.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Uses the saved code, which equals the requestCode passed in,
                                    // so onRequestPermissionsResult can tell which sound type was
                                    // asked for.
                                    ActivityCompat.requestPermissions(Audio471554.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    permissionRequestCode = -1;
                                    permissionItemIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            /* 요청 코드: 1 벨소리, 2 알림음, 3 알람음 */
            switch (requestCode) {
                case 1: { setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE); break; }
                case 2: { setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break; }
                case 3: { setAsSound(itemIndex, RingtoneManager.TYPE_ALARM); break; }
                default: break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The index comes from the saved field, since the permission result carries no playlist
        // position; a denied request applies nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, including those passed to super.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * The group id carries the action and the item id carries the playlist index;
     * onContextItemSelected decodes both. Example: a long press on row 5 with sharing enabled adds
     * an item with group 4 and id 5.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(itemIndex);

        if (item != null) {
            String title = item.title;
            menu.setHeaderTitle(title);

            // Track info is offered only for a non-null item, and the header shows the item's
            // title.
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices reporting a phone type, matching the check in
        // setAsSound.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set by onCreateTrackContextMenu. -1 is handed to super.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int groupId = item.getGroupId();
            // Group 6 (track info) stores the item and opens progress dialog 3; onPrepareDialog
            // then starts the fetch.
            if (groupId == 6) {
                /* 트랙 정보 */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        this.gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            AudioItem audioItem = null;
            Intent intent = null;
            switch (groupId) {
                // Each sound group passes the write-settings step first and then the storage
                // permission step, both carrying the group number as the request code.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String nowPlaying = buildItemTitle(audioItem);
                                // buildItemTitle gives no text for an item with neither title nor
                                // URI; the app name is shared then.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppTextHelper.getAppName(this, appNameResId));
                                }
                                // The share text goes to the system chooser as plain text.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Only a built intent is started; after an error toast the method falls
                        // through to the final return true.
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Group 11 downloads the track and plays it afterwards. Only downloadable items
                // that are not live streams qualify; the play command travels inside a
                // PendingIntent that the cache service fires later.
                case 11:
                    /* 내려받은 뒤 자동 재생 */
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Each PendingIntent takes its own request code from
                            // RequestCodes.next, one for the play command and one for the nested
                            // playlist-load command.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYLIST_MANAGER_PREFIX", Audio471554_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that reloads
                            // Audio471554_playlist.json, together with the playlist id and manager
                            // prefix needed to find the playlist again.
                            Intent loadIntent = Audio471554_PlaylistManager.createLoadIntent(this, "Audio471554_playlist.json");
                            playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingPlay == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // When the cache service is bound it is called directly; otherwise a
                            // DOWNLOAD command with the same URI, autoplay flag and PendingIntent
                            // starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                            }
                            else {
                                intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY", true);
                                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                // Group 12 downloads without playing afterwards, with the same eligibility rule
                // and the same direct-call or command choice.
                case 12:
                    /* 자동 재생 없이 내려받기 */
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            String url = audioItem.uri;
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithoutAutoplay(url);
                            }
                            else {
                                intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", url);
                                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Group 13 cancels a download only through a bound cache service.
                case 13:
                    /* 내려받기 취소 */
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrackAt(itemIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Group 16 pauses only when the service holds this playlist and the chosen row is
                // the current track.
                case 16:
                    /* 일시 정지 */
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                // Group 17 stops under the same conditions as pause.
                case 17:
                    /* 정지 */
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                // Group 18 restarts: the current track also seeks the service to 0, and any other
                // track only has its stored cache progress reset, which needs the cache service;
                // the rows are redrawn only when something changed.
                case 18:
                    /* 처음부터 다시 */
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Group 19 deletes the cached file, directly or through a DELETE command when the
                // cache service is not bound.
                case 19:
                    /* 파일 삭제 */
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            // Reached by the groups that break out of the switch, 1 to 4, after their request or
            // share step.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes, such as a row without a position, are ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrackAt(itemIndex);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The activity's playlist is handed to the service on each press; the track index
                // is the playlist's current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist, the service moves to the previous track;
            // otherwise only the local cursor moves and the rows are redrawn, with nothing played.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Same split as previous: the service advances, or the local playlist advances for a
            // MANUAL reason without playing.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a press turns it to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, showing a toast for each
            // step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The playlist cursor moves even when playback cannot start. The track is taken from the
     * adapter, so without an adapter, an item or a service, only the cursor changes.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(itemIndex) : null;
        if (track == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX", itemIndex);
        startService(intent);
        // Clearing the cached title view makes the next refreshPlaybackUi look the view up again
        // and write the new title.
        trackTitleView = null;
        // When not yet bound, the play intent itself is used for binding and onServiceConnected
        // refreshes the controls; otherwise they are refreshed here.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else {
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even if the title view cannot be found, so later comparisons still see
     * the intended text.
     */
    private void setTrackTitle(String infoText) {
        statusText = infoText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(infoText);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /* 사운드 유형의 표시 이름을 반환합니다. */
    private String soundTypeLabel(int soundType) {
        // Maps the three RingtoneManager types to their labels; any other type throws
        // IllegalArgumentException.
        final int resIds[] = {R.string.ringtone, R.string.notification_sound, R.string.alarm_sound};
        int stringResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringResId = resIds[0];
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringResId = resIds[1];
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringResId = resIds[2];
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(stringResId);
    }

    /**
     * Checks run in order (mounted external storage, playlist, valid item, not a live stream,
     * phone present for ringtones), each failing with a toast; the work itself is handed to
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsSound(int itemIndex, int soundType) {
        // SDCard를 사용할 수 있는지 확인하십시오. SD 카드에 쓰는 데 필요합니다.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        boolean phoneService = hasPhoneService();
        if (!phoneService && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is kept as an always-visible action with the share icon; otherwise it is
        // removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; a progress request made before the
        // menu existed is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Defaults to the off entry, so an unknown repeat mode checks off.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /* 새로 고침 항목이 준비되지 않았으면 준비된 뒤 진행 표시를 시작하도록 기억합니다. */
    private void showRefreshItem() {
        boolean startWhenReady;
        // Without a menu item yet, progressPending remembers the request, and
        // onCreateOptionsMenu starts the indicator later.
        if (refreshMenuItem != null) {
            // Expanding the action view shows the refresh progress.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        else {
            startWhenReady = true;
        }
        progressPending = startWhenReady;
    }

    /**
     * Collapses the action view if the item exists and clears any remembered request, so a later
     * menu creation does not show the progress again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again into contentAdLayout once the delayed load arrives.
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle cases leave consumed false, so those items also go to super after the mode
        // changes; the repeat cases count as consumed only when a playlist exists.
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the playlist is rebuilt, so refreshAdapter
                // scrolls back to it afterwards.
                savePlaybackState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            // With a playing track the phrase is "listening to" plus the service title and, for a
            // web URL, the URI. Without one, buildItemTitle of the playlist's current item is
            // used, and an empty result falls back to the app name.
            case R.id.share: {
                String phrase = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getCurrentTitle();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        phrase = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isWebUrl()) {
                        if (phrase.length() > 0) {
                            phrase += " ";
                        }
                        phrase += audioItem.uri;
                    }
                }
                else if (playlist != null) {
                    int playlistIndex = playlist.getCurrentIndex();
                    if (playlistIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        phrase = buildItemTitle(audioItem);
                    }
                }
                if (phrase.length() == 0) {
                    phrase = getString(R.string.listening_to, AppTextHelper.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, phrase);

                startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }
            default:
                break;
        }
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * A live stream's metadata is fetched only when its URI differs from lastBadStatsUrl.
     */
    private boolean isUrlChanged(String url) {
        // A null url never counts as changed.
        return (url != null && !url.equals(lastBadStatsUrl));
    }

    /**
     * True only for a non-empty path whose file exists at the cache service's resolved location;
     * false whenever the cache service is not bound.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * The title gets artist, album and year in parentheses, comma-separated, then the URI for web
     * URLs, all wrapped in listening_to. Example: title "Intro" with album "Live Set" gives "Intro
     * (Live Set)". Without a title the URI alone is used, and without either the result is "".
     */
    private String buildItemTitle(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";

                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                if (audioItem.isWebUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
                title = trackTitle;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                title = audioItem.uri;
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only switches the tint to selectedColor and keeps the current drawable; the
            // other modes set the shuffle drawable with the inactive tint.
            switch (playlistMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The activity's playlist is shuffled first. The service's playlist takes the mode and is
     * shuffled separately only when matchesPlaylist reports it does not match the activity's
     * playlist, or when there is none. The mode is then stored, and a toast is shown if a message
     * is given.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !servicePlaylist.matchesPlaylist(playlist);
                }

                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
            // drawable and differ only in tint.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The color filter set by the following call replaces this one, so ALL_TRACKS
                    // ends up in selectedColor.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The new mode goes to the service and the activity's playlist, then to the icon and
     * preferences; setting it on the service first keeps playback in line even before the icon
     * changes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private static String analyticsEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /* 실행 중인 작업을 취소하고 참조를 해제합니다. */
    @Override
    protected void onDestroy() {
        // Cancels any running metadata fetch and stops blinking before the activity goes away;
        // audioService is only dropped as a reference, and unbinding is handled in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        /* Save the playback state. */
        savePlaybackState();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again only when
        // the instance is kept across a configuration change.
        retainedInstance = false;
    }

    /* 확장 가능한 재생 목록을 상태에 따라 다시 확장하거나 불러옵니다. */
    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists a saved EXPANDED status expands again, and SAVED reloads with a
        // one-day maximum age; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Audio471554_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /* 오디오 서비스와 리시버를 시작하고 바인딩합니다. */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent so the service exists even before anything is played; the
        // guard keeps a bind still in flight from being repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop sets the field back
        // to null after unregistering, so repeated starts do not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.STATE_CHANGED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.POSITION_CHANGED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.TRACK_CHANGED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // With no service yet this shows the disabled, "no track" controls until
        // onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /* 리시버 등록을 취소하고 서비스 바인딩을 해제합니다. */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when leaving, unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio471554_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a bind was requested, connected or not, and resets both flags so
        // onStart binds again.
        if (serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, so later updates look them up again in the current layout.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /* 대화 상자: 2 트랙 정보, 3 트랙 정보 가져오는 중 */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Dialog 2 shows the track info text; dialog 3 is the indeterminate progress shown while
        // it is fetched.
        switch (dialogId) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the fetch, forgets the item and removes the dialog
                // so a new one is built next time; it does nothing once the task has already
                // cleared itself.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2: {
                // Fields are filled only while showingTrackInfo is set and the view exists.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }
                View trackInfo = trackInfoView;
                TextView tv = (TextView) trackInfo.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows track_has_no_title; each later field hides its heading,
                    // divider and text together when empty and shows all three otherwise.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        tv.setText(trackInfoTitle);
                    }
                }
                View header = trackInfo.findViewById(R.id.artist_heading);
                View divider = trackInfo.findViewById(R.id.artist_line);
                tv = (TextView) trackInfo.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                header = trackInfo.findViewById(R.id.album_heading);
                divider = trackInfo.findViewById(R.id.album_line);
                tv = (TextView) trackInfo.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                header = trackInfo.findViewById(R.id.year_heading);
                divider = trackInfo.findViewById(R.id.year_line);
                tv = (TextView) trackInfo.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                header = trackInfo.findViewById(R.id.shoutcast_heading);
                divider = trackInfo.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfo.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                header = trackInfo.findViewById(R.id.description_heading);
                divider = trackInfo.findViewById(R.id.description_line);
                tv = (TextView) trackInfo.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling before layout would have no height to scroll through.
                        final ScrollView scrollView = (ScrollView) trackInfo.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = gettingTrackInfoItem;
                // With no item to fetch, for example after a restore with nothing pending, the
                // progress dialog removes itself on the next loop pass and the user is told there is no info.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio471554ErrorTask(this));
                    }
                    break;
                }

                // Live streams fetch server metadata with MetadataFetchTask when the URI differs
                // from lastBadStatsUrl; otherwise Audio471554TrackInfoFallback is posted to the
                // handler.
                if (item.source.isLive()) {
                    final String url = item.uri;
                    if (isUrlChanged(url)) {
                        gettingTrackInfoItem = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio471554LoadCallback(this, item));
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{url});
                    }
                    else {
                        handler.post(new Audio471554TrackInfoFallback(this, item));
                    }
                    break;
                }

                // Other items read the file's own metadata: assets through an asset file
                // descriptor, everything else by URI through StreamMetadataTask.
                gettingTrackInfoItem = item;
                final MetadataCallback audioDetailsCallback = new Audio471554MetadataCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask detailsTask = new AssetMetadataTask(audioDetailsCallback);
                    trackInfoTask = detailsTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder joined with the item URI. Example:
                        // folder "audio" and URI "a.mp3" open "audio/a.mp3"; an empty or missing
                        // folder uses the URI alone.
                        String fileUri = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        detailsTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUri)});
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and
                        // Audio471554ErrorTask is posted instead.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio471554ErrorTask(this));
                        }
                    }
                }
                else {
                    StreamMetadataTask detailsTask = new StreamMetadataTask(audioDetailsCallback);
                    trackInfoTask = detailsTask;
                    detailsTask.execute(new String[]{item.uri});
                }
                break;
            }
            default:
                break;
        }
    }

    /* 트랙 정보 필드를 채웁니다. */
    private void setTrackInfoFields(AudioItem item, ShoutcastInfo shoutcastInfo) {
        // Stream info adds the server's song title under the item title, separated by a blank
        // line, and builds status, listener, peak, max and bitrate lines; without it only the item
        // title is used. Artist, album and year are emptied, so onPrepareDialog hides those rows.
        String shoutcastInfoText;
        // The check against ShoutcastInfo.empty() compares references, so only that exact object
        // counts as empty.
        if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? item.title + newline + newline + shoutcastInfo.getSongTitle() : item.title;
            shoutcastInfoText = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                newline + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                newline + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                newline + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                newline + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfoText = "";
        }
        trackInfoShoutcast = shoutcastInfoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // The fetch state is cleared at once; the dialog swap is posted to the handler, where the
        // progress dialog is removed before dialog 2 is shown, scrolled to the top.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    /* Set the track info metadata fields. */
                    setTrackInfoFields(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isUrlChanged(item.uri);
                }
            });
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource used for the toolbar title.
        return getString(R.string.Audio471554_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The cache reconciliation task; onStop cancels it and clears the field.
     */
    CacheSyncTask cacheTask;

    /**
     * Reconciles each track's cache entry with the files on disk and with the service's playback
     * state off the main thread, and returns whether any entry changed; onPostExecute then redraws
     * the rows. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio471554 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            // Needs both a playlist and a bound cache service; without them nothing is reconciled
            // and false is returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, an empty item stands in for its
                    // track so no row matches it.
                    boolean serviceTrackMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceTrack = serviceTrackMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int j = 0; j < trackCount && !isCancelled(); j++) {
                        AudioItem track = activity.playlist.getItem(j);
                        if (track != null) {
                            String uri = track.uri;
                            boolean trackMatchesService = track.isSameTrack(serviceTrack);
                            // For downloaded tracks: an updated entry whose file is missing, or
                            // whose caching is disabled, loses the flag; a DOWNLOADED entry
                            // without the flag gains it when the file exists and otherwise drops
                            // back to NONE.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem trackCacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (trackCacheItem.updated) {
                                    if (!(cacheEnabled && activity.cachedFileExists(trackCacheItem.fileName))) {
                                        activity.audioCacheService.setUpdated(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (trackCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(trackCacheItem.fileName)) {
                                        activity.audioCacheService.setUpdated(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState status = trackCacheItem.state;
                                // With auto-download on, a QUEUED track is downloaded without
                                // autoplay, and a PLAYING or STREAMING mark on any track other
                                // than the service's current one becomes STOPPED.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable() && !track.source.isLive()) {
                                        activity.audioCacheService.downloadWithoutAutoplay(track.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    if (!serviceTrackMatches || !trackMatchesService) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused.
                            if (serviceTrackMatches && trackMatchesService) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run, skipping entries
                    // that are already consistent.
                    int trackCount = activity.playlist.size();
                    for (int j = 0; j < trackCount && !isCancelled(); j++) {
                        AudioItem track = activity.playlist.getItem(j);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem trackCacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (trackCacheItem.updated) {
                                if (cacheEnabled && activity.cachedFileExists(trackCacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setUpdated(uri, false);
                            }
                            else {
                                if (trackCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cachedFileExists(trackCacheItem.fileName)) {
                                    activity.audioCacheService.setUpdated(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result is boxed because this raw AsyncTask works with Object.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
