/*
 * Drives a screen that lists audio tracks and controls their playback through a bound
 * AudioService. The playlist is built at once from resource arrays or, when expandable, loaded,
 * expanded and saved by the Audio471548_PlaylistManager service. That service replies with local
 * broadcasts and passes its result through its static last-playlist slot. The activity and the
 * service each keep a Playlist, and most playback updates apply only while isSameAs shows that
 * both hold the same list. Setting a track as a sound passes through write-settings and storage
 * permission steps. Track info is fetched behind progress dialog 3 and then shown in dialog 2.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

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
 * Acts as its own click listener for the transport and mode buttons wired in onCreate, and as the
 * row-click and context-menu listener passed to PlaylistAdapter in refreshPlaylistView.
 */
public class Audio471548 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean controlsEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background color from onToolbarSwatchReady, set only when a swatch color other than -1
     * arrives.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and comparisons with the no_track string still work.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so each user of
     * this field checks it for null first. onServiceDisconnected leaves it set and clears only
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters and nulls it, so a receiver is never
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service's connect and disconnect callbacks.
     */
    private boolean cacheServiceBound;
    /**
     * Cache service instance from cacheServiceConnection. isCachedFileAvailable and the download,
     * delete and progress context actions use it when set; the download and delete actions
     * otherwise send intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained at the start of onCreate, before onStart registers the receivers through it.
     * Broadcasts sent through it stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Running cache reconciliation task, if any; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled by onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is reset to 0 for each new dialog, saved from the
     * live view in onSaveInstanceState, and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's model: fillTrackInfo writes them and onPrepareDialog
     * reads them. The bundle carries them across recreation, so a reopened dialog shows the same
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 is shown. It is saved as a parcelable so a
     * fetch in progress is known after recreation. It is cleared along with pendingTask when the
     * info is shown, the asset cannot be opened, or the progress dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * URL for which metadata is not fetched again (see shouldRefreshMetadata). It is volatile, so
     * a write from another thread is seen by the UI thread without locking.
     */
    volatile String lastBadStatsUrl;
    /**
     * True when the track resources describe a playlist that the manager service must expand. It
     * gates loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set when the first track should start once both the playlist and the service are ready. It
     * is consumed by onServiceConnected or refreshPlaylistView, whichever finds both present.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view shows progress. It is null until onCreateOptionsMenu
     * runs, or when the refresh item has been removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the refresh item existed, so onCreateOptionsMenu
     * can show the spinner once the item is created. It is also saved in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. The dialog's OK button and cancel clear it.
     * After recreation it is restored from the bundle, where it selects a zero age limit for the
     * playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance, and PlaylistManagerReceiver may replace it with the manager's result, so no method
     * should keep an old reference across those callbacks.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    /**
     * The cached views are looked up lazily on first use. onStop nulls seekBar and trackTitleView
     * so they are found again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it; used for the app name in the fallback share text.
     */
    int appNameResId = -1;
    /**
     * Pending sound request between the permission dialogs and their callbacks. The request code
     * 1, 2 or 3 selects ringtone, notification or alarm, and the item is the playlist position.
     * Both are -1 when nothing is pending and are reset together on every outcome.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast, reused by showToast, so a new message replaces the text of the one already
     * created.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and text; applyToolbarTheme overwrites it during onCreate and again
     * when a toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive mode indicators, derived from primaryColor by applyToolbarTheme.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true only after onServiceConnected. serviceBindRequested is true from the
     * bindService call until onStop unbinds. Checking both keeps onStart from binding twice while
     * a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate which context menu entries are added and acted on. All start true, and no
     * method in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blinker applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity. showTrackInfo and the track info fallbacks run through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is acted on
     * once and then reset to -1, whether the service connection or the playlist arrives first.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. On connect, the activity reconciles its playlist with
     * the service's before any auto-play, so the play request targets the right list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; the result is still checked for
            // null before it is used below.
            Audio471548.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio471548.this.serviceBound = true;
            // Updates the seek bar and buttons before the playlists are reconciled, so they
            // reflect what the service was already doing.
            Audio471548.this.refreshPlaybackUi();
            // A service paused on this playlist restarts the blinking time display, as the Paused
            // broadcast would.
            if (Audio471548.this.audioService != null && Audio471548.this.isCurrentPlaylistPlaying()
                    && Audio471548.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio471548.this.startBlink();
            }
            if (Audio471548.this.playlist != null && Audio471548.this.audioService != null) {
                Playlist servicePlaylist = Audio471548.this.audioService.getPlaylist();
                // A service holding a non-empty playlist that isSameAs this one wins: the activity
                // adopts the service's instance, so both share the current index and playback
                // state. A service with a different non-empty playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio471548.this.playlist.isSameAs(servicePlaylist)) {
                        Audio471548.this.playlist = servicePlaylist;
                        // startPosition 0 and autoStart false make the handover select a list
                        // without starting playback.
                        Audio471548.this.audioService.startPosition = 0;
                        Audio471548.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio471548.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A missing or empty service playlist is replaced by the activity's.
                    Audio471548.this.audioService.setPlaylist(Audio471548.this.playlist);
                    Audio471548.this.audioService.startPosition = 0;
                    Audio471548.this.audioService.setAutoStart(false);
                }
                // An explicit track from the intent takes precedence over the pending first-track
                // start. Both are cleared so neither runs twice. Example: AutoPlayTrack 4 plays
                // index 4 and sets autoPlayTrack back to -1.
                if (Audio471548.this.autoPlayTrack >= 0) {
                    Audio471548.this.playTrackAt(Audio471548.this.autoPlayTrack);
                    Audio471548.this.autoPlayTrack = -1;
                    Audio471548.this.autoPlayPending = false;
                } else if (Audio471548.this.autoPlayPending) {
                    Audio471548.this.playTrackAt(0);
                    Audio471548.this.autoPlayPending = false;
                }
            }
            // The indicators are read from preferences, so they are correct even when no playlist
            // exists yet.
            Audio471548.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            Audio471548.this.serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service; disconnect also drops the cache loader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio471548.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio471548.this.cacheServiceBound = true;
            // The fixed shared cache file name is set before the activity's own cache file name is
            // passed to loadAndMerge, in that order.
            Audio471548.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio471548.this.audioCacheService.loadAndMerge("Audio471548_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio471548.this.cacheServiceBound = false;
            Audio471548.this.cacheLoader = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio471548.this.currentTimeView != null) {
                // Each tick shows the text if blinkVisible is true and then flips the flag.
                // Starting from false, the first tick hides the time, the second shows it, and so
                // on. Nothing runs while currentTimeView is still unknown.
                if (Audio471548.this.blinkVisible) {
                    Audio471548.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio471548.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio471548.this.blinkVisible = !Audio471548.this.blinkVisible;
            }
        }
    });

    /**
     * Self-scheduling poll that moves the seek bar and the current time once a second. It reposts
     * only while the service reports playing, so a pause or stop ends the chain after one more
     * tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio471548.this.audioService != null) {
                if (Audio471548.this.seekBar != null) {
                    int position = Audio471548.this.audioService.getPosition();
                    // -1 is the service's value for no position. The text then reads 0:00, and the
                    // SeekBar clamps the -1 progress to its minimum.
                    if (position != -1) {
                        Audio471548.this.seekBar.setProgress(position);
                        Audio471548.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio471548.this.seekBar.setProgress(position);
                        Audio471548.this.setCurrentTime("0:00");
                    }
                    if (Audio471548.this.audioService.isPlaying()) {
                        // postDelayed on the seek bar runs the next tick on the UI thread through
                        // the view's handler.
                        Audio471548.this.seekBar.postDelayed(Audio471548.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. It uses the title with album, artist and year in
     * parentheses and any web URL after it, or the bare URI when there is no title, all wrapped in
     * the listening_to string. Example: title Song, no album, artist Band, year 1999 gives Song
     * (Band, 1999). An empty result is returned unwrapped so callers can detect it and fall back
     * to the app name.
     */
    private String formatTrackLabel(final AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists; empty strings count
                // as absent, like nulls.
                if (hasAlbum || hasArtist || hasYear) {
                    String titleWithDetails = title + " (";
                    if (hasAlbum) {
                        titleWithDetails = titleWithDetails + album;
                        if (hasArtist) {
                            titleWithDetails = titleWithDetails + ", " + artist;
                        }
                        if (hasYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            titleWithDetails = titleWithDetails + year;
                        }
                    } else {
                        // Artist without album: the artist goes first, then the year if present.
                        titleWithDetails = titleWithDetails + artist;
                        if (hasYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    }
                    title = titleWithDetails + ")";
                }
                if (audioItem.isWebUrl()) {
                    // The title is non-empty on this branch, so a space always separates it from
                    // the URL.
                    label = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    label = title;
                }
            } else {
                // Without a title the URI stands alone; a track with neither a title nor a URI
                // gives an empty label.
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    label = audioItem.uri;
                }
            }
        }
        return label.length() > 0 ? this.getString(R.string.listening_to, label) : label;
    }

    /**
     * Runs the storage step of setting a sound. The request code and item are stored first because
     * the dialog buttons and onRequestPermissionsResult read the fields, not these parameters. If
     * the permission is already held, the sound is set at once. Otherwise the system request uses
     * the same code, so the result callback knows which sound type to set.
     */
    private void requestStoragePermission(final int pendingPermissionRequest, final int pendingPermissionItem) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionItem = pendingPermissionItem;
        // This branch runs when the storage permission is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user confirms first; OK then
            // issues the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Any button but the positive one clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the field, which still holds the code stored above, as the
                                // permission request code.
                                ActivityCompat.requestPermissions(Audio471548.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio471548.this.pendingPermissionRequest);
                                return;
                            }
                            default: {
                                Audio471548.this.pendingPermissionRequest = -1;
                                Audio471548.this.pendingPermissionItem = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio471548.this.pendingPermissionRequest = -1;
                        Audio471548.this.pendingPermissionItem = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
            }
        }
        else {
            // Permission already granted: codes 1, 2 and 3 set a ringtone, notification and alarm
            // sound. Other codes do nothing, and the pending pair is cleared either way.
            switch (pendingPermissionRequest) {
                case 1: {
                    this.setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The outcome arrives later
     * at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The age limit is
     * passed through as an extra.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.Audio471548.PlaylistManager.action.LOAD", null, this, Audio471548_PlaylistManager.class);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", "Audio471548_playlist.json");
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Turns an item and optional ShoutcastInfo stats into the dialog model. The stats are compared
     * with ShoutcastInfo.empty() by reference, not with equals. With stats, a non-empty song title
     * goes under the track title after a blank line, and five stat lines are built. Artist, album
     * and year are always set to empty, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            // The lines are online or offline status, current and unique listeners, peak, maximum
            // and bitrate, joined with the platform line separator and with no trailing separator.
            shoutcastText = new StringBuilder()
                    .append(this.getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate)).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Result sink for the info fetches. Pending state is cleared at once, so a later cancel of
     * dialog 3 finds no task, and the dialog work is posted to uiHandler.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio471548.this.removeDialog(3);
                    Audio471548.this.fillTrackInfo(audioItem, shoutcastInfo);
                    // The fields are filled before showDialog(2) because onPrepareDialog reads
                    // them. A fresh dialog starts at the top; only recreation restores a saved
                    // scroll position.
                    Audio471548.this.trackInfoScrollY = 0;
                    Audio471548.this.showingTrackInfo = true;
                    Audio471548.this.showDialog(2);
                    Audio471548.this.shouldRefreshMetadata(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the primary tint. SEQUENTIAL and any other mode
     * show the plain shuffle icon in the secondary tint.
     */
    private void updateShuffleIndicator(final Playlist.PlaylistMode playlistMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, updates the indicator, and
     * stores the mode name under PLAYLIST_MODE. Choosing SHUFFLE reshuffles the activity playlist
     * every time, even if it was already shuffled. commit writes synchronously on the calling
     * thread. A null or empty message shows no toast, which is how the options menu calls it.
     */
    private void setPlaylistMode(final Playlist.PlaylistMode playlistMode, final String message) {
        if (this.playlist != null) {
            this.playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        // The service's playlist may be the same object as this.playlist when one side adopted the
        // other, in which case both updates reach the same instance.
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            // The service playlist is shuffled only when its order differs from this one, so the same
            // playlist is never shuffled twice.
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE && (this.playlist == null || !servicePlaylist.matchesPlaylist(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(playlistMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in the
     * primary tint, and ALL_TRACKS the plain icon in the primary tint. The final setColorFilter
     * applies the chosen tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the activity playlist, refreshes the indicator, and
     * stores the name under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button code. Back or a touch
     * outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is made visible. Playback counts only when the service holds
     * this activity's playlist, so while another playlist plays, this screen still offers play.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean currentPlaylistPlaying = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (currentPlaylistPlaying) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (currentPlaylistPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks the file on storage for a cached entry. It returns false when the cache service is
     * unbound or the name is null or empty. CacheSyncTask calls it from doInBackground, so there
     * it reads storage off the UI thread.
     */
    private boolean isCachedFileAvailable(final String filename) {
        return this.audioCacheService != null && filename != null && filename.length() > 0
                && new File(this.audioCacheService.getCachedPath(filename)).exists();
    }

    /**
     * Metadata is fetched unless the URL is null or is the one recorded in lastBadStatsUrl.
     */
    private boolean shouldRefreshMetadata(final String url) {
        return url != null && !url.equals(this.lastBadStatsUrl);
    }

    /**
     * First step of setting a sound when settings are not yet writable. After confirmation, the
     * system write-settings screen for this package opens with request code 50, and
     * onActivityResult continues to the storage step. Cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionRequest, final int pendingPermissionItem) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionItem = pendingPermissionItem;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.LanvoTor.LaguDJButuhKasihSayang"));
                        Audio471548.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio471548.this.pendingPermissionRequest = -1;
                        Audio471548.this.pendingPermissionItem = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio471548.this.pendingPermissionRequest = -1;
                Audio471548.this.pendingPermissionItem = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has a playlist, the
        // new one also takes over its playback state.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // If the service already holds the activity's current playlist, the new one keeps
                // its own index. Otherwise the index is carried over only when the service
                // playlist isSameAs the new one; a different list makes the method return without
                // touching the service.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if its item is still the playing item. Otherwise
                    // the playing item is looked up in the new playlist, first by item, then by
                    // URI. Example: service index -1 with the playing item found at 5 in the new
                    // list gives index 5; a result of -1 fails isValidIndex and leaves the index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Every handover in this class sets startPosition to 0 right after setPlaylist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text; otherwise creates the single Toast on first use and shows the
     * new text in it.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Sets the two control tints and applies them. -1 means no explicit color: the primary text
     * color of the toolbar theme is used, and if the theme attribute is missing, primaryColor
     * keeps its previous value. The secondary tint starts equal to the primary and is replaced by
     * the theme's secondary text color when the theme exists. The mode indicators get the
     * secondary tint until their update methods recolor active modes.
     */
    private void applyToolbarTheme(final int primaryColor) {
        if (primaryColor == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the source is not live and, for ringtones, that telephony exists. Each failure shows
     * a toast and stops. On success SetRingtoneService receives the item, the playlist folder and
     * the sound type.
     */
    private void setAsSound(final int position, final int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item;
            if (this.playlist.isValidIndex(position)) {
                item = this.playlist.getItem(position);
            }
            else {
                item = null;
            }
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Ringtones are refused on devices without telephony.
                if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.RINGTONE_TYPE", soundType);
                this.startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Selects the track locally first, so the service gets the right current index, and then asks
     * the service to play it. Nothing is sent if the adapter has no item at that index or no
     * service instance is known. The trackTitleView reset forces a fresh lookup on the next title
     * update.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(currentIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            this.trackTitleView = null;
            // A known service that is no longer bound, for example after onServiceDisconnected, is
            // bound again; otherwise the UI refreshes at once.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their label strings. Any other value throws
     * IllegalArgumentException, so callers must pass only those three.
     */
    private String getSoundTypeLabel(int soundType) {
        final int labelRes;
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                labelRes = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                labelRes = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                break;
        }
        return this.getString(labelRes);
    }

    /**
     * Records the text in statusText even when the view is missing; the view lookup is retried on
     * each call until it succeeds.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays and save it
     * afterwards. A seed playlist carrying the key, build mode, current modes and id is stored
     * through setLastPlaylist before the intent is sent. The result arrives as PLAYLIST_EXPANDED,
     * whose handler hides the progress started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.Audio471548.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio471548_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio471548/playlist_901011_417767_471548";
        playlistExpander.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
        playlistExpander.playlistMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.playlistId = this.getClass().getName();
        Audio471548_PlaylistManager.setLastPlaylist(playlistExpander.build());
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILES_RES_ID", R.array.Audio471548_track_files);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio471548_track_titles);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio471548_track_descriptions);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio471548_track_types);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", "Audio471548_playlist.json");
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Shows this.playlist in the list, creating the adapter once and swapping playlists
     * afterwards. It then restores the saved scroll row and settles any pending auto-play. Without
     * a list view it does nothing.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio471548));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is written by savePlaylistState; it is 0 when absent.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts only when the service is active, or paused on a different playlist.
            // Example: a service paused on this same playlist keeps its paused track and the
            // request is dropped, though autoPlayTrack is still reset.
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isActive() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Without an explicit track or a pending start there is nothing to do, and
                // autoPlayPending is already false.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isActive() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Named preference file for the mode settings. The list position and player state use
     * getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.LanvoTor.LaguDJButuhKasihSayang.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            // The default OFF means a non-null preferences object always yields a mode; the
            // fallback chain below runs only if getSharedPreferences returns null. A stored name
            // that matches no constant makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.PlaylistMode playlistMode;
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        else {
            playlistMode = null;
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                return this.playlist.playlistMode;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaylistMode();
            }
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's preferences. With no layout manager, nothing is saved.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            final int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = firstCompletelyVisibleItemPosition;
            // With no row completely visible, 0 is stored instead so restore scrolls to the top.
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this activity, whatever its playback state.
     * It gates seeking, previous and next, and every broadcast the service sends to this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the check passes; from
     * M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        // "phone" is the TELEPHONY_SERVICE name.
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager counts as telephony present.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows progress by expanding the refresh item's action view. When the menu does not exist
     * yet, progressWhenReady makes onCreateOptionsMenu do this later.
     */
    private void showRefreshProgress() {
        boolean progressWhenReady = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressWhenReady = false;
        }
        this.progressWhenReady = progressWhenReady;
    }

    /**
     * Moves the seek bar to 0 and shows 0:00, looking the seek bar up if needed.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh action view and cancels any deferred progress request.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Redraws the playback controls from the service. The seek bar is looked up again each time
     * because onStop drops it. While the service holds this playlist, the bar is enabled and
     * driven by the service; otherwise every control is reset to the no-track state and the rows
     * are redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The maximum is the duration, so progress values use the same units as
                    // getPosition and seekTo.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title replaces the shown one only when none is shown or it
                    // reads no_track, so a now-playing text from a broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getCurrentTitle());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    // -1 again means unknown and shows 0:00.
                    final int duration = this.audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    this.setTotalTime(totalTime);
                    // Starts the once-a-second progress chain while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh. Only user drags act: they seek the
                // service when it holds this playlist, and always update the time text. Example:
                // dragging to 90000 seeks there and shows TimeFormatter's text for 90000.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio471548.this.audioService != null) {
                            if (Audio471548.this.isCurrentPlaylistPlaying()) {
                                Audio471548.this.audioService.seekTo(progress);
                            }
                            Audio471548.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands this.playlist to the manager through setLastPlaylist and asks it to write the playlist
     * file; completion is broadcast as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.Audio471548.PlaylistManager.action.SAVE", null, this, Audio471548_PlaylistManager.class);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", "Audio471548_playlist.json");
        Audio471548_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Stops blinking and leaves the time visible; it does nothing if the time view was never
     * found.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored; other taps play the
     * tapped row.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids carry the row position, which onContextItemSelected
     * reads back: 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4 share. Nothing is
     * added for an invalid position, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio471548_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, with the fixed string material, whether the parent
        // screen is reachable.
        return Audio471548.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant is now present and a request is pending, the storage step runs; without the grant,
     * the pending request is dropped. Every result is also passed to the superclass afterwards.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionItem != -1) {
                    this.requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionItem);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play hands the activity's playlist to the service and plays its current index,
                // or 0 without a playlist, with player type 0.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
                this.startService(playIntent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist, previous and next go to the service. Otherwise
            // only the local selection moves and the rows redraw, without starting playback.
            if (this.isCurrentPlaylistPlaying()) {
                final Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                this.startService(prevIntent);
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                final Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(nextIntent);
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
            // toast each way.
            if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each time
                // with a toast naming the new mode.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Handles context actions by group id, with the item id as the playlist position. Item id -1
     * and unknown groups go to the superclass. Every handled group returns true, even when its
     * preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Sound groups 1 to 3 first need write-settings access and then storage permission;
            // both paths end in setAsSound with the same code. A disabled entry is consumed
            // silently.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                return true;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                return true;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                return true;
            }
            // Share sends the formatted track label as plain text, or the listening_to text with
            // the app name when the label is empty. A missing playlist or item shows an error
            // toast instead.
            case 4: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = this.formatTrackLabel(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppTextHelper.getAppName(this, this.appNameResId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Track info stores the item and shows progress dialog 3; onPrepareDialog for that
            // dialog starts the actual fetch.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.source.isLive();
                        this.pendingTrackItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Download then play: a play intent carrying the track index, playlist id, manager
            // prefix, title and a pending load intent is wrapped in a PendingIntent for the cache
            // service to use with the download. Separate request codes from RequestCodes.next keep
            // the two PendingIntents apart, since a PendingIntent with an equal intent and the
            // same code is shared.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYLIST_MANAGER_PREFIX", Audio471548_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio471548_PlaylistManager.newLoadIntent(this, "Audio471548_playlist.json");
                        playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache service the call is direct; otherwise the same
                        // request goes out as a DOWNLOAD intent with the autoplay extras.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri, false, true, autoplayIntent);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(downloadIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Download only, for downloadable non-live items, either directly or through a
            // DOWNLOAD intent with AUTOPLAY set to false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadWithoutAutoplay(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it, the action does nothing.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the row, as a tap does.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track; other rows do nothing.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoStart(false);
                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                    return true;
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoStart(false);
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                    return true;
                }
                return true;
            }
            // Restart: for the current track of the playing playlist, the service seeks to 0 and
            // the cached progress is reset. For another row only the cached progress is reset,
            // which needs the cache service. The rows redraw when anything was reset.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            // Resets the download progress the cache keeps for the track to 0.
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        progressReset = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file, either directly or through a DELETE intent to the cache
            // service.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Sets up the screen and starts getting a playlist. The broadcast manager is obtained first
     * because onStart registers receivers through it. If the manager service is already loading or
     * expanding, no new request is sent; progress is shown again only when it is expanding.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio471548_activity_title);
        // The controls stub is inflated with the music_controls layout; if inflation yields
        // nothing, the stub is hidden.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is wired only if the layout contains it.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when row contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppTextHelper.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restores the state that onSaveInstanceState wrote. restoringTrackInfo becomes true when
        // the info dialog was showing or a fetch was pending, which later selects a zero age limit
        // for the playlist load.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadStatsUrl = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A saved status text is shown right away.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to start once the playlist and the service are ready;
            // it is -1 when absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio471548_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are loaded asynchronously by the manager service. Other
            // playlists are built at once from the four resource arrays and shown directly.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio471548_track_types, R.array.Audio471548_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    // A saved playlist older than a day is not loaded.
                    // While track info is showing 0 is passed.
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                else {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio471548/playlist_901011_417767_471548";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio471548_track_files, R.array.Audio471548_track_titles, R.array.Audio471548_track_descriptions, R.array.Audio471548_track_types);
                playlistExpander.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
                playlistExpander.playlistMode = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.playlistId = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // After recreation, the flags restored from the bundle are kept; on a fresh start,
            // they are computed from the resources.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio471548_track_types, R.array.Audio471548_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio471548_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The volume keys control music volume here.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the content ad into its layout; onDelayedAdLoad repeats this later.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Records the display rotation; "window" is the WINDOW_SERVICE name.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 derives the control tints from the toolbar theme until a swatch replaces them.
        this.applyToolbarTheme(-1);
    }

    /**
     * Creates the managed dialogs: 2 shows track info, and 3 shows indeterminate progress while
     * the info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // Inflated with a null parent because the AlertDialog hosts the view; the
                // reference is kept for onPrepareDialog and onSaveInstanceState.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio471548.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio471548.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the fetch task, clears the pending
                // item, and removes the dialog so the next request creates a fresh one. With no
                // task running, cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio471548.this.pendingTask != null) {
                            Audio471548.this.pendingTask.cancel(true);
                            Audio471548.this.pendingTask = null;
                            Audio471548.this.pendingTrackItem = null;
                            Audio471548.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Builds the options menu. Share becomes an always-visible action with its icon, and refresh
     * stays only for expandable playlists. A progress request made before the menu existed is
     * replayed here once the refresh item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch, stops the blinker, and drops the service reference before the superclass
     * tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items set handled to 1 when consumed here; 0 passes the item on to the superclass. The
     * shuffle items change the mode and then still let the superclass see the item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int handled;
        switch (menuItem.getItemId()) {
            // No jump is made here; this item always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll position first and then rebuilds the playlist from
                // resources.
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = 1;
                break;
            }
            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // Share prefers the service's now-playing title, unless it reads no_track, plus
                // the URL of a web item. Without that it uses the playlist's current item
                // formatted by formatTrackLabel, and with neither it uses the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.formatTrackLabel(this.playlist.getCurrentItem());
                }
                String shareText = nowPlaying;
                if (nowPlaying.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppTextHelper.getAppName(this, this.appNameResId));
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = 1;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = 0;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = 0;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = 1;
                break;
            }
            default: {
                handled = 0;
                break;
            }
        }
        if (handled == 0) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position and player state each time the activity pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Called before each show of a managed dialog. For dialog 2 it copies the track info fields
     * into the view, hiding any section whose text is null or empty. For dialog 3 it starts the
     * metadata fetch that fits the pending item and records it in pendingTask.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Skipped while showingTrackInfo is false or the view has not been inflated.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    // An empty or null title falls back to track_has_no_title.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // The heading, divider and text of a section appear and disappear together.
                // fillTrackInfo leaves artist, album and year empty, so after a fetch these three
                // sections are hidden.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out,
                        // when the saved offset fits the content.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio471548.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                // Live items fetch Shoutcast metadata, unless the URL is the one recorded in
                // lastBadStatsUrl; then empty info is shown at once.
                if (pendingTrackItem.source.isLive()) {
                    if (this.shouldRefreshMetadata(pendingTrackItem.uri)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio471548LoadCallback(this, pendingTrackItem));
                        this.pendingTask = fetchTask;
                        fetchTask.execute(new String[] { pendingTrackItem.uri });
                        return;
                    }
                    this.showTrackInfo(pendingTrackItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = pendingTrackItem;
                final MetadataCallback taskListener = new Audio471548MetadataCallback(this, pendingTrackItem);
                // Asset items are read through an AssetFileDescriptor. The path is the playlist
                // folder joined with the URI when a folder is set. Example: folder audio and URI
                // a.mp3 give audio/a.mp3.
                if (pendingTrackItem.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(taskListener);
                    this.pendingTask = assetTask;
                    try {
                        final String assetName = pendingTrackItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetName;
                        }
                        else {
                            assetPath = assetName;
                        }
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException ex) {
                        // If the asset cannot be opened, pending state is cleared and a fallback
                        // runnable is posted instead of starting a task.
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrackItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio471548TrackInfoFallback(this, pendingTrackItem));
                        }
                        return;
                    }
                }
                // Any item that is neither live nor an asset has its metadata read from the URI by
                // a stream task.
                final StreamMetadataTask streamTask = new StreamMetadataTask(taskListener);
                this.pendingTask = streamTask;
                streamTask.execute(new String[] { pendingTrackItem.uri });
                return;
            }
            // No pending item means there is nothing to fetch, so the progress dialog is removed
            // and the user is told there is no info.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Audio471548ErrorTask(this));
            }
        }
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedShuffle;
                if (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    checkedShuffle = shuffleMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    checkedShuffle = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkedShuffle != null) {
                    checkedShuffle.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // OFF is the default, also for any mode other than the two listed.
                int repeatItemId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedRepeat = repeatMenu.findItem(repeatItemId);
                if (checkedRepeat != null) {
                    checkedRepeat.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1, 2 and 3 set a ringtone, notification or alarm sound at the stored
        // position when the first result is a grant; a denial or an empty result sets nothing. The
        // pending pair is cleared after every result, including codes handled by the superclass.
        switch (requestCode) {
            case 1: {
                // The request codes map to sound types 1, 2 and 4 as in requestStoragePermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * When the activity comes back from stopped, an expandable playlist is refreshed according to
     * the manager's stored status: EXPANDED rebuilds it, SAVED reloads the file with a one-day age
     * limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio471548_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state that onCreate restores. The pending item is written only when non-null, and
     * the scroll position is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadStatsUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with the START action unless it is bound or a bind is pending,
     * registers the three local receivers, and redraws the controls. The redraw uses whatever
     * service reference is already known, since the bind completes later in onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter serviceFilter = new IntentFilter("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.LanvoTor.LaguDJButuhKasihSayang.Audio471548.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471548.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471548.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters each receiver and drops cached
     * views. Unbinding follows serviceBindRequested, not serviceBound, so a bind still waiting for
     * its connection is released too. audioService stays set until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio471548_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * A color of -1 means no swatch, so the controls keep their background. The text color is
     * passed on even when it is -1, which makes applyToolbarTheme use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            final LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the manager service. A loaded or expanded playlist replaces
     * this.playlist, takes the stored modes, is synced to the service and shown. NOT_LOADED falls
     * back to expanding from resources, and an ERROR with status ERROR_EXPANDING hides the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided before this.playlist is replaced: the service is updated only if it
                // holds no playlist, or one that isSameAs the old activity playlist. Example: a
                // service playing another screen's list keeps that list.
                if (Audio471548.this.audioService == null
                        || Audio471548.this.audioService.getPlaylist() != null && !Audio471548.this.audioService.getPlaylist().isSameAs(Audio471548.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio471548.this.getRepeatMode();
                final Playlist.PlaylistMode playlistMode = Audio471548.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio471548_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    Audio471548.this.playlist = loadedPlaylist;
                    Audio471548.this.playlist.repeatMode = repeatMode;
                    Audio471548.this.playlist.playlistMode = playlistMode;
                    Audio471548.this.syncServicePlaylist(Audio471548.this.playlist);
                    Audio471548.this.refreshPlaylistView();
                    Audio471548.this.updateModeIndicators();
                    // A freshly loaded playlist is saved back through the manager right away.
                    Audio471548.this.savePlaylist();
                    if (updateService) {
                        Audio471548.this.audioService.setPlaylist(Audio471548.this.playlist);
                        Audio471548.this.audioService.startPosition = 0;
                    }
                    Audio471548.this.refreshPlaybackUi();
                    // A service paused on the new playlist restarts the blinking time.
                    if (Audio471548.this.audioService != null && Audio471548.this.isCurrentPlaylistPlaying()
                            && Audio471548.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio471548.this.startBlink();
                    }
                }
                return;
            }
            if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio471548.this.expandPlaylist();
                return;
            }
            if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio471548.this.audioService == null
                        || Audio471548.this.audioService.getPlaylist() != null && !Audio471548.this.audioService.getPlaylist().isSameAs(Audio471548.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio471548.this.getRepeatMode();
                final Playlist.PlaylistMode playlistMode = Audio471548.this.getShuffleMode();
                final Playlist expandedPlaylist = Audio471548_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    Audio471548.this.playlist = expandedPlaylist;
                    Audio471548.this.playlist.repeatMode = repeatMode;
                    Audio471548.this.playlist.playlistMode = playlistMode;
                    Audio471548.this.syncServicePlaylist(Audio471548.this.playlist);
                    Audio471548.this.refreshPlaylistView();
                    Audio471548.this.updateModeIndicators();
                    if (updateService) {
                        Audio471548.this.audioService.setPlaylist(Audio471548.this.playlist);
                        Audio471548.this.audioService.startPosition = 0;
                    }
                }
                // Expansion was started with progress showing, so its completion hides the
                // progress even when no playlist came back.
                Audio471548.this.hideRefreshProgress();
                return;
            }
            if (!"com.LanvoTor.LaguDJButuhKasihSayang.Audio471548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.LanvoTor.LaguDJButuhKasihSayang.Audio471548.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING hides the
                // progress; the other statuses leave the screen unchanged, and PLAYLIST_SAVED
                // needs no handling.
                final String statusName = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio471548.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls, but only while the service holds this
     * activity's playlist; broadcasts about other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio471548.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.STATE");
                intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. Preparing shows pause and
                // resets the time; Stopped resets the progress and blanks a real title; Playing
                // redraws everything; Paused shows play and blinks the time. The rows then redraw
                // to reflect the new state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio471548.this.audioService != null) {
                            Audio471548.this.setTrackTitle(Audio471548.this.audioService.getCurrentTitle());
                        }
                        Audio471548.this.updatePlayPauseButtons(true);
                        Audio471548.this.stopBlink();
                        if (Audio471548.this.seekBar != null) {
                            Audio471548.this.seekBar.setProgress(0);
                        }
                        Audio471548.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio471548.this.resetProgress();
                        Audio471548.this.updatePlayPauseButtons(false);
                        Audio471548.this.stopBlink();
                        if (Audio471548.this.statusText != null
                                && !Audio471548.this.statusText.equals(Audio471548.this.getString(R.string.no_track))) {
                            Audio471548.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio471548.this.refreshPlaybackUi();
                        Audio471548.this.updatePlayPauseButtons(true);
                        Audio471548.this.stopBlink();
                        break;
                    case Paused:
                        Audio471548.this.updatePlayPauseButtons(false);
                        Audio471548.this.startBlink();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Audio471548.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio471548.this.seekBar != null) {
                    // Moves the bar and the time to the broadcast position, or to 0 when the extra
                    // is missing.
                    final int position = intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.SEEK_POSITION", 0);
                    Audio471548.this.seekBar.setProgress(position);
                    Audio471548.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows no_track. A non-empty text that arrives while the
                // service is stopped and a real title is shown becomes an empty string, matching
                // the Stopped handling above.
                String text = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio471548.this.audioService != null && Audio471548.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio471548.this.statusText != null
                            && !Audio471548.this.statusText.equals(Audio471548.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = Audio471548.this.getString(R.string.no_track);
                }
                Audio471548.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED causes no update here; ERROR shows its message, when present, in the
            // title line.
            if (!"com.LanvoTor.LaguDJButuhKasihSayang.broadcast.TRACK_CHANGED".equals(action)
                    && "com.LanvoTor.LaguDJButuhKasihSayang.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio471548.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache service's per-track states with the files on storage and the player's state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are checked; doInBackground reads its fields from
         * the background thread.
         */
        Audio471548 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist the current item is the empty item, so no track counts
                    // as current.
                    final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String url = track.uri;
                            final boolean isCurrent = track.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasEntry(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // An updated entry whose file is gone, or whose cache is disabled,
                                // loses the flag. A DOWNLOADED entry becomes updated when its file
                                // exists and the cache is on; otherwise it falls back to NONE.
                                if (cacheItem.updated) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setUpdated(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setUpdated(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads resume only when auto download is on, and never for
                                // live or uncacheable tracks.
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLive()) {
                                        activity.audioCacheService.downloadWithoutAutoplay(track.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // A current track that is neither playing nor paused keeps its state,
                            // because continue skips the status write.
                            if (samePlaylist && isCurrent) {
                                final CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the updated and DOWNLOADED checks run; entries
                    // that need no change skip the changed flag.
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String url = track.uri;
                            if (activity.audioCacheService.hasEntry(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.updated) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setUpdated(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setUpdated(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            // The adapter redraws only when the task was not cancelled, something changed, and the
            // list still exists.
            final Boolean result = (Boolean) o;
            if (!isCancelled() && result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
