/*
 * Runs the screen that lists one audio playlist and shows a playback bar, while a bound
 * AudioService does the actual playing. The playlist comes from one of two places. It is built at
 * once from resource arrays, or, when it can be expanded, the playlist manager service loads,
 * expands and saves it and sends the result back as local broadcasts. Each playlist that arrives
 * passes through bindTrackList and updateAdapter, so it lines up with whatever the service is
 * already playing. Service state reaches the screen through AudioServiceReceiver broadcasts and a
 * one-second progressRunnable poll. Shuffle and repeat choices are saved in shared preferences and
 * copied to both the local playlist and the service's copy. Binding and receiver registration
 * happen in onStart and are undone in onStop, so every visible period starts from a fresh bind.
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

public class Audio471545 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Keys in the preferences file named by SHARED_PREFERENCE_KEY. Each value is stored as an enum
     * name() and read back with valueOf in getRepeatMode and getPlaylistMode.
     */
    protected static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    protected static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Holds -1 until onCreate resolves it through AppTextHelper. It is only used to build the
     * app-name fallback text for sharing when a track gives no text.
     */
    int appNameResId = -1;
    /**
     * Cached button lookups, filled lazily with findViewById in onCreate and updatePlayPause. At
     * any time after updatePlayPause runs, exactly one of play and pause is visible.
     */
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private static boolean sFlag = true;
    /**
     * Static, so every instance shares one checker. isParentReachable asks it whether the parent
     * screen can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set by onToolbarSwatchReady only when the swatch reports a color other than -1. It is then
     * painted behind the music controls layout.
     */
    private int toolbarColor;
    /**
     * Tint for the transport buttons, title and time labels. It is used as given until
     * applyControlColor replaces it with a swatch color or the toolbar theme's primary text color.
     */
    private int controlColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyControlColor derives it
     * from the toolbar theme's secondary text color, and it falls back to controlColor when there
     * is no toolbar theme.
     */
    private int indicatorColor = -536870913;
    /**
     * Ids of the managed dialogs. One shows the finished track info and the other is the progress
     * dialog shown while it is fetched. onCreateDialog and onPrepareDialog switch on these ids.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;
    /**
     * These values serve three purposes. They are the permission request codes, the values kept in
     * pendingType, and the keys that setAsSound maps to RingtoneManager types. Their values equal
     * the context menu group ids 1 to 3, but onContextItemSelected passes them explicitly.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    /**
     * Request code used when opening the system write-settings screen. onActivityResult matches it
     * to resume the set-as action that was waiting.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    //name of the preferences holding the shuffle and repeat modes
    private static final String SHARED_PREFERENCE_KEY = "com.LanvoTor.LaguDJButuhKasihSayang.AudioActivity";
    private PlayerType playerType = PlayerType.STREAM;
    //the text shown as the track title
    private String statusText;
    /**
     * A single toast reused by showToast. Each new message replaces the text of the same toast
     * instead of creating another one.
     */
    private Toast toast = null;
    //the current playlist
    private Playlist playlist;
    //set to true when the playlist can be expanded, false otherwise
    private boolean playlistExpandable;
    //the recycler view
    protected RecyclerView recyclerView;
    //the layout manager used to control the recycler view
    protected LinearLayoutManager layoutManager;
    //the track info view
    private View trackInfoView;
    //set to true while the track info dialog is showing
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it, onPrepareDialog
     * reapplies it with a posted scrollTo, and onTrackInfoReady resets it to 0 for freshly fetched
     * info.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog. showTrackInfo fills it, and it survives recreation
     * through the instance state. showTrackInfo always sets artist, album and year to empty, so
     * onPrepareDialog hides those sections.
     */
    String trackInfoTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    //the pending item to display track info about
    AudioItem pendingItem;
    //the service binder for the audio service
    private AudioService audioService;
    //set to true when the audio service is bound, false otherwise
    private boolean serviceBound = false;
    //set to true once binding to the audio service was requested
    private boolean bindRequested = false;
    //saves the refresh menu item
    private MenuItem refreshItem;
    //set to true when the progress spinner must be started when refreshItem is no longer null
    private boolean startProgressWhenReady;
    //the task getting track info
    TrackInfoTask trackInfoTask;
    //set to the url of the last stream found to have no stats page
    volatile String lastBadStatsUrl;
    //set to true when a refresh action must be added to the action bar
    private boolean needRefreshAction;
    //enable the ringtone, notification and alarm context menu items
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    //enable the share context menu item and the share action
    private boolean shareEnabled = true;
    /**
     * When true, the share menu item is pinned to the action bar with its icon. When false, the
     * item is removed from the menu.
     */
    private boolean showShareAction = true;
    //receiver for audio service intents
    private AudioServiceReceiver audioReceiver;
    //the current time view, blinks while paused
    private TextView blinkView;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time view between visible and invisible, which makes it blink
     * while paused. stopBlinking forces it back to VISIBLE, so it never stays hidden after
     * blinking stops.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (blinkView != null) {
                blinkView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    //receiver for set ringtone intents
    private SetRingtoneReceiver ringtoneReceiver;
    //receiver for playlist manager intents
    private PlaylistManagerReceiver playlistReceiver;
    //the LocalBroadcastManager for all receivers
    private LocalBroadcastManager broadcastManager;
    //cache related stuff
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private CacheLoader cacheLoader;
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, where -1 means none.
     * onServiceConnected or updateAdapter consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The set-as request waiting on a permission answer, with -1 meaning none. setAsSound fills
     * both fields, and every path through the permission flow resets both to -1 when it ends.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    //the service binder for the audio cache service
    private AudioCacheService audioCacheService;
    //set to true when the audio cache service is bound, false otherwise.
    private boolean cacheBound;
    //views showing the playback progress
    private SeekBar seekBar;
    /**
     * Cached views that are looked up again whenever they are null. onStop nulls the title view
     * and seek bar, and playTrack nulls titleView so the next title is written to a fresh lookup.
     */
    private TextView titleView;
    private TextView totalTimeView;

    /**
     * Created on the main thread, so runnables posted to it run there. Metadata callbacks use it
     * to change dialogs safely after background work.
     */
    private final Handler handler = new Handler();
    //save the last rotation of the display
    private int displayRotation = -1;
    //the service connection for the audio service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef. The result of get() is
            // null-checked before each use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes the playback bar as soon as the bind completes. Without this the bar would
            // keep the disabled state that onStart showed before the service was bound.
            updateSeekBar();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            //if a track was pending when the service binds, play it now
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. An empty service receives this playlist without starting
                // playback. A service holding the same playlist becomes the owner of the shared
                // instance, so the local list and the adapter see its current index and state. A
                // service playing another playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter
                            = (PlaylistAdapter) (recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track named in the launching intent takes precedence over autoPlayPending. For
                // example, AutoPlayTrack=3 calls playTrack(3) and clears both flags, while
                // autoPlayPending alone plays track 0. If the service binds before the playlist
                // exists, both flags wait for updateAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    //the service connection for the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio471545_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Builds the share / now-playing text. With title "A", artist "B" and year "C" the inner text
     * is "A (B, C)". With only a year it is "A (C)". A uri, if present, is appended after a space.
     * The result is wrapped in the listening_to string, or is empty when there is no text, so the
     * caller can fall back to the app name.
     */
    private String getNowPlayingText(AudioItem item) {
        // Trace for title "T" with only an album "B": the text becomes "T (B)". With an artist and
        // album but no year it becomes "T (A, B)". Each piece is added only when it is non-null
        // and non-empty.
        String desc = "";
        if (item != null) {
            String title = item.title;

            //if there is a title, use it
            if (title != null && title.length() > 0) {
                String artistAlbum;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    artistAlbum = title + " (";
                    StringBuilder withAlbum, withYear;
                    if (hasArtist) {
                        artistAlbum += artist;
                        if (hasAlbum) {
                            String separator = ", ";
                            withAlbum = new StringBuilder();
                            withAlbum.append(artistAlbum);
                            artistAlbum = withAlbum.append(separator).toString();
                            artistAlbum += album;
                        }
                        if (hasYear) {
                            String separator = ", ";
                            withYear = new StringBuilder();
                            withYear.append(artistAlbum);
                            artistAlbum = withYear.append(separator).toString();
                            artistAlbum += year;
                        }
                    } else if (hasAlbum) {
                        artistAlbum += album;
                        if (hasYear) {
                            String separator = ", ";
                            withYear = new StringBuilder();
                            withYear.append(artistAlbum);
                            artistAlbum = withYear.append(separator).toString();
                            artistAlbum += year;
                        }
                    } else if (hasYear) {
                        withYear = new StringBuilder();
                        withYear.append(artistAlbum);
                        artistAlbum = withYear.append(year).toString();
                    }
                    artistAlbum += ")";
                } else {
                    artistAlbum = title;
                }

                //if the item has a uri, append it
                if (item.isWebUrl()) {
                    if (artistAlbum.length() > 0) {
                        artistAlbum += " ";
                    }
                    artistAlbum += item.uri;
                }

                desc = artistAlbum;
            } else if (item.uri != null && item.uri.length() > 0) {
                desc = item.uri;
            }
        }

        // Empty text is returned unwrapped, so callers can test length() == 0 and substitute the
        // app name.
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : desc;
    }

    /**
     * Sets a playlist track as ringtone, notification or alarm sound once storage write permission
     * is held. The request is stored in pendingType and pendingPosition first, so the permission
     * callbacks can finish it later.
     */
    private void setAsSound(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android wants a rationale, a confirm dialog explains it first. OK requests the
            // permission with pendingType as the request code, while cancel, back or dismiss
            // clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio471545.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // Without a rationale, the permission is requested right away using the type as
                // the request code. onRequestPermissionsResult maps that code back to a
                // RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // Returns with the pending pair still set, because the permission answer arrives later
            // in onRequestPermissionsResult.
            return;
        }

        // With the permission held, the request code maps to the RingtoneManager type. A code
        // outside 1 to 3 matches no case and does nothing apart from clearing the pending pair.
        switch (type) {
            case REQUEST_CODE_SET_RINGTONE: {
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case REQUEST_CODE_SET_NOTIFICATION: {
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case REQUEST_CODE_SET_ALARM: {
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON. A file older than maxAgeMillis
     * may be rebuilt: DAY_IN_MILLIS is 24 hours, and 0 forces fresh data. The result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.Audio471545.PlaylistManager.action.LOAD",
                null, this, Audio471545_PlaylistManager.class);
        playlistIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME",
                "Audio471545_playlist.json");
        playlistIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        // The load runs asynchronously in the manager service. The outcome arrives in
        // PlaylistManagerReceiver, and a PLAYLIST_NOT_LOADED outcome triggers expandPlaylist.
        startService(playlistIntent);
    }

    /**
     * Fills the track info fields from the item and optional stream statistics. The result is
     * displayed later, when onPrepareDialog reads these fields.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo listenerStats) {
        String shoutcastInfo;

        // Statistics are compared by reference with ShoutcastInfo.empty(). They count as absent
        // when they are null or are that same object.
        if (listenerStats != null && listenerStats != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty current song from the stream is appended under the item title, separated
            // by a blank line.
            if (listenerStats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + listenerStats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate. Each line comes from a formatted string
            // resource.
            shoutcastInfo = getString((listenerStats.online != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + lineSeparator +
                    getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners)
                    + lineSeparator +
                    getString(R.string.metadata_peak_listeners, listenerStats.peakListeners)
                    + lineSeparator +
                    getString(R.string.metadata_max_listeners, listenerStats.maxListeners)
                    + lineSeparator +
                    getString(R.string.metadata_bitrate, listenerStats.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackShoutcast = shoutcastInfo;
        // Artist, album and year are always blanked here. As a result, onPrepareDialog hides those
        // three sections for every fetched item.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Called when a metadata lookup finishes, possibly off the main thread. It clears the task and
     * pending item at once, then posts the dialog change to the main-thread handler.
     */
    void onTrackInfoReady(final AudioItem item, final ShoutcastInfo listenerStats) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog takes the progress dialog out of the managed set. That way it
                    // is not restored if the activity is recreated while the info dialog is up.
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    showTrackInfo(item, listenerStats);
                    // A fresh result always opens the description scrolled to the top. Only a
                    // restored dialog keeps a saved offset.
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // info views only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * When shuffle is on, the current drawable is tinted with controlColor. When it is sequential
     * or another mode, the shuffle drawable is set and tinted with the dimmer indicatorColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
            return;
        switch (playlistMode) {
            case SHUFFLE: {
                shuffleButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case SEQUENTIAL: {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default: {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's copy, then updates the
     * icon, saves the choice and optionally shows a toast.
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
                // The service copy is reshuffled only when matchesPlaylist says it does not match
                // the local playlist. The local playlist was already shuffled just above.
                if (playlist == null || !servicePlaylist.matchesPlaylist(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio471545.PREF_PLAYLIST_MODE, playlistMode.name());
                // commit writes the preference synchronously, so the value is stored before the
                // toast appears.
                editor.commit();
            }
        }
        // A null or empty message changes the mode silently. The options menu items use this.
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS use different drawables, both tinted with controlColor to look
     * active. OFF and any other value use the plain repeat drawable tinted with indicatorColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;

        switch (repeatMode) {
            case ONE_TRACK: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ALL_TRACKS: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case OFF: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service gets the mode first, so it applies to the current playback. The local playlist,
     * icon and preference follow, the same way setPlaylistMode does.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio471545.PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. A back press
     * or an outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows only when playing is true and the service is playing this playlist.
     * In every other case the play button shows, so exactly one of the two is visible.
     */
    private void updatePlayPause(boolean playing) {
        boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the url differs from the last one recorded in lastBadStatsUrl. A null url is never
     * new.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastBadStatsUrl));
    }

    /**
     * Reconciles a freshly loaded playlist with the service's playlist and then hands the new one
     * to the service. It does nothing while the service is unbound or the new playlist is null.
     */
    private void bindTrackList(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Index matching is needed only when the service holds something other than the
                // current local playlist. If that playlist is not the same as the new one either,
                // the service is left untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    //find the track the service is playing in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state, so rows drawn from the new playlist show
                // the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            // This is also reached when the service has no playlist, so an idle service always
            // receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Resets the position display only. The seek bar's max and the total time stay as they were.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio471545_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.LanvoTor.LaguDJButuhKasihSayang"));
                                startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Color -1 means the swatch gave no color. In that case controlColor becomes the toolbar
     * theme's primary text color, or stays unchanged when there is no toolbar theme. Every control
     * found is then tinted, and missing views are skipped.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        this.indicatorColor = this.controlColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The indicators get the theme's secondary text color, which helper code derives with
            // controlColor as its fallback.
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.controlColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.controlColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.controlColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.controlColor);
        }
    }

    /**
     * The background is repainted only for a real toolbar color. The text color is always passed
     * on, and -1 tells applyControlColor to use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyControlColor(swatchTextColor);
    }

    /**
     * Checks each precondition in turn and then starts SetRingtoneService with the item, the
     * playlist folder and the type. Each failed check shows a long toast instead: no external
     * storage, a live stream, a ringtone on a device without telephony, a bad index or no
     * playlist.
     */
    private void setAsRingtone(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony. Notification and alarm sounds are
                    // allowed on devices where isPhoneAvailable is false.
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local selection to the position and asks the service to play that index. The item
     * is read from the adapter, so the position must be an adapter position. Nothing is sent while
     * the service is unbound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter
                = (PlaylistAdapter) (recyclerView.getAdapter());
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                // The service receives the playlist before the play intent, so TRACK_INDEX refers
                // to this list. Auto start is turned off, so only the explicit play action starts
                // playback.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX", position);
                startService(intent);

                // Forces the next setTrackTitle to look the view up again.
                titleView = null;

                // If the service is not bound yet, the same play intent is used to bind.
                // onServiceConnected then refreshes the bar. If it is already bound, the bar is
                // refreshed right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (blinkView == null) {
            blinkView = (TextView) findViewById(R.id.time_current);
        }
        if (blinkView != null) {
            blinkView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException, and the shown callers pass only the three types.
     */
    private String getTypeName(int ringtoneType) {
        String typeName = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return typeName;
    }

    /**
     * statusText is kept even when the view is missing, because onSaveInstanceState saves it and
     * updateSeekBar checks it.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Publishes an empty expandable playlist built with the current modes through the manager's
     * static setter. It then asks the manager to fill that playlist from the resource arrays and
     * save it. The spinner starts now and stops when PLAYLIST_EXPANDED or an expanding error
     * arrives.
     */
    private void expandPlaylist() {
        //start the expand function
        Intent expandIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.Audio471545.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio471545_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio471545/playlist_901011_417767_471545";
        expander.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Playlist expandablePlaylist = expander.build();
        Audio471545_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
        expandIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio471545_track_files);
        expandIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio471545_track_titles);
        expandIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio471545_track_descriptions);
        expandIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio471545_track_types);
        expandIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME",
                "Audio471545_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        expandIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist. It then restores the list
     * scroll and runs any pending auto-play. It returns at once when the RecyclerView is not set
     * up.
     */
    private void updateAdapter() {
        RecyclerView.Adapter adapter;

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio471545);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter
                    = (PlaylistAdapter) (recyclerView.getAdapter());
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restores the first visible row that savePosition stored under listIndex in the
        // activity's own preferences, or 0 when nothing was stored.
        int position = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        // Auto-play happens only when the service is active, or paused on a different playlist.
        // Example: an idle service skips playTrack but still resets autoPlayTrack to -1. While the
        // service is unbound, the flags stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns before the flag reset below, which is
                // not needed then.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(Audio471545.SHARED_PREFERENCE_KEY,
                Context.MODE_PRIVATE);
    }

    /**
     * The stored name is parsed with valueOf, and OFF is the default when the key is missing.
     * valueOf throws on an unknown name instead of returning null, so the fallbacks below run only
     * if prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default. An unknown stored name makes
     * valueOf throw.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves the first completely visible row, using 0 when none is fully visible or the list is
     * empty. With a playlist, it also saves the playback state name and current index. It writes
     * nothing before the layout manager exists.
     */
    private void savePosition() {
        int position = 0;

        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * False when the service is unbound or either playlist is missing. Otherwise the two playlists
     * are compared with isSameAs, not by identity.
     */
    private boolean isPlayingThisPlaylist() {
        boolean sameAsService = false;
        if (audioService != null) {
            sameAsService = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        }
        return sameAsService;
    }

    /**
     * Before Android 6.0, WRITE_SETTINGS is granted at install time, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Reports no phone only when the telephony service exists and says PHONE_TYPE_NONE. A null
     * manager counts as a phone.
     */
    private boolean isPhoneAvailable() {
        boolean phoneAvailable = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phoneAvailable = false;
        }
        return phoneAvailable;
    }

    /**
     * If the menu is not built yet, refreshItem is null. The request is then kept in
     * startProgressWhenReady for onCreateOptionsMenu, and it is saved in the instance state.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels a deferred start, so a spinner requested before the menu existed never appears
     * after the work is done.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call, because onStop drops it. It returns early when
     * the layout has no seek bar.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // When the service is not playing this playlist, the bar is disabled and every value is
        // reset to zero or to no_track. The rows are redrawn, so none still shows a playing state.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPause(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                //if there is no title view or no title yet, show the current title
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int position = audioService.getPosition();
                // The service reports -1 when it has no position, and that is shown as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                // Polling starts only while the service is playing. progressRunnable then
                // reschedules itself once a second.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only when the service is playing this playlist. The time
            // label follows the drag even when nothing is seeked.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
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

            updatePlayPause(audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist through the manager's static setter before starting the save, because
     * the service reads it from there.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.Audio471545.PlaylistManager.action.SAVE",
                null, this, Audio471545_PlaylistManager.class);
        saveIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME",
                "Audio471545_playlist.json");

        Audio471545_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Does nothing until the time view has been found. Afterwards it stops the blinker and leaves
     * the label visible.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (blinkView != null) {
                blinker.stop();
                blinkView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reverses what onStart set up and saves state. The playlist is saved unless the manager is
     * already saving or expanding it. bindRequested, not serviceBound, decides the unbind, because
     * a bind may still be pending.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean playlistBusy = Audio471545_PlaylistManager.isSavingOrExpanding(this);
            if (!playlistBusy) {
                savePlaylist();
            }
        }

        // Cancelling with interruption lets the task's per-item isCancelled check end the loop
        // early. A late onPostExecute then skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver is nulled after unregistering, so the next onStart registers it again
        // instead of skipping it.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        //drop references to views so they are looked up again
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Polls the service position once a second while it plays. It stops rescheduling when playback
     * stops or when onStop has dropped the seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // SeekBar keeps its progress within its range, so -1 shows as the start.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes, such as a row without a position, are ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id carries the row position and the group id carries the action, and
     * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification, 3
     * alarm and 4 share.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selected = playlist.getItem(position);

            if (selected != null) {
                menu.setHeaderTitle(selected.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (selected != null) {
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }

            // The ringtone entry needs both the enabled flag and a telephony device, matching the
            // check in setAsRingtone.
            if (ringtoneEnabled) {
                if (isPhoneAvailable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // An id of -1 means the item does not carry a row position, so the base class handles it.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: //ringtone
            {
                // Each set-as action first needs the write-settings permission, through the system
                // settings screen. setAsSound then handles the storage permission. The request
                // survives each step in pendingType and pendingPosition.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_CODE_SET_RINGTONE, index);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_RINGTONE, index);
                    }
                }
                break;
            }

            case 2: //notification
            {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_CODE_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION, index);
                    }
                }
                break;
            }

            case 3: //alarm
            {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_CODE_SET_ALARM, index);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_ALARM, index);
                    }
                }
                break;
            }

            case 4: //share
            {
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            String desc = getNowPlayingText(selected);
                            // An item with neither title nor uri gives no text, so the app name
                            // is shared instead.
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to,
                                        AppTextHelper.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Groups 14 and 15 both start the track at that position.
            case 14: //play the track
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: //pause
            {
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing. Other rows do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: //stop
            {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18: //restart
            {
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    // For the current track, playback seeks to 0. For any row, the cached progress
                    // is reset when the cache service is bound. The rows redraw only if something
                    // changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        //initialize the service player before seeking to 0
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 6: //details
            {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        selected.source.isLive();
                        // Stores the item and shows the progress dialog. onPrepareDialog then
                        // starts the fetch that fits the item's source.
                        pendingItem = selected;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            }

            // Only downloadable, non-live items qualify. The cache service receives a
            // PendingIntent that plays this track through AudioService once the download finishes,
            // together with a load intent the service can use to reload this playlist from its
            // JSON file.
            case 11: //download and play
            {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                        // With flags 0, PendingIntent.getService returns an existing intent for
                        // the same action and component even if its extras differ. A fresh request
                        // code for each call keeps every download's own track index.
                        int requestCode = RequestCodes.next();
                        Playlist audioList = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
                        if (audioList != null) {
                            playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYLIST_ID", audioList.id);
                        }
                        playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio471545_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio471545_PlaylistManager.createLoadIntent(this,
                                "Audio471545_playlist.json");
                        playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When the cache service is bound it is called directly. Otherwise a
                        // DOWNLOAD intent carrying the same PendingIntent starts it.
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri, false,
                                    true, pendingIntent);
                        } else {
                            final Intent cacheIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", selected.uri);
                            cacheIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            case 13: //unpin
            {
                // Unpinning needs the bound cache service. If it is not bound, nothing is
                // cancelled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            }

            case 12: //save
            {
                //download the item, or ask the cache service to do it
                if (playlist != null) {
                    // Saves without auto-play, for downloadable, non-live items only. It uses the
                    // bound service when there is one, otherwise a DOWNLOAD intent with AUTOPLAY
                    // false.
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        if (selected.isDownloadable() && !selected.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithoutAutoplay(selected.uri);
                            } else {
                                intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            case 19: //delete
            {
                if (playlist != null) {
                    // Deletes the cached file, through the bound service or a DELETE intent. This
                    // applies to any item, live or not.
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selected.uri);
                        } else {
                            intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every matched group consumes the event, even when its action did nothing.
        return true;
    }

    /**
     * Setup runs in this order: the broadcast manager, the control bar, the click listeners, the
     * list, the restored state, the launch intent, then the playlist source, ads, display rotation
     * and default colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio471545_activity_title);

        // Swaps the stub for the music controls layout. An inflated id of NO_ID keeps the layout
        // root's own id. If inflation returns nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppTextHelper.getAppNameResId(this);
        }

        //true when the track info dialog was showing or being prepared
        boolean restoringTrackInfo;
        // Restores the track info and menu state saved by onSaveInstanceState. A pending item
        // counts as restoring track info even if the info dialog itself was not showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadStatsUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launch with AutoPlayTrack asks for that index to play once both the playlist and
            // the service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded, with a 24-hour maximum age,
        // or 0 when restoring track info. A fixed playlist is built at once from the resource
        // arrays.
        if (!Audio471545_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio471545_track_types,
                    R.array.Audio471545_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio471545/playlist_901011_417767_471545";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio471545_track_files,
                        R.array.Audio471545_track_titles,
                        R.array.Audio471545_track_descriptions,
                        R.array.Audio471545_track_types);
                trackExpander.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
                trackExpander.playlistMode = getPlaylistMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.playlistId = getClass().getName();
                playlist = trackExpander.build();
                updateAdapter();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the playlist. On a fresh start
            // the expandable flag is computed again, and after recreation the saved flag is kept.
            // The spinner resumes if an expand is running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio471545_track_types, R.array.Audio471545_track_files);
            }
            if (Audio471545_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Color -1 means the theme colors are used until onToolbarSwatchReady supplies a swatch.
        applyControlColor(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen resumes the pending set-as action when the
        // permission is now granted. setAsSound may still ask for the storage permission.
        // Otherwise the pending request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setAsSound(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop send intents to the bound service. Prev and
     * next ask the service only when it is playing this playlist, and otherwise just move the
     * local selection and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the playlist to the service and starts the current index, or 0 when there
            // is no playlist. It does nothing while the service is unbound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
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
     * Creates the managed dialogs once. onPrepareDialog fills them in on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // reopened after recreation and onPrepareDialog stops filling it.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            case GET_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and forgets the item.
                // Nothing happens if no task was started.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Builds the options menu. Share is pinned to the action bar or removed. Refresh is kept only
     * for an expandable playlist, and a deferred spinner start is carried out once refreshItem
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the metadata task and stops the blinker. Unbinding has already happened in onStop,
     * so this only drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items need a playlist. The shuffle items leave handled false, so after the mode
     * changes the base class also sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.PlaylistMode playlistMode;
        Playlist.RepeatMode repeatMode;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                handled = false;
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                setPlaylistMode(playlistMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                handled = false;
                playlistMode = Playlist.PlaylistMode.SHUFFLE;
                setPlaylistMode(playlistMode, null);
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                handled = true;

                // Saves the scroll position before expanding, so updateAdapter can restore it when
                // the expanded list arrives.
                savePosition();
                expandPlaylist();
                getEventName();

                getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // Prefers the service's current title, skipping no_track, and adds the item's web uri
            // after a space. Without a service track, the local current item is used through
            // getNowPlayingText. The final fallback is the app name.
            case R.id.share: {
                String desc = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null) {
                        if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            desc = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isWebUrl()) {
                        String uri = current.uri;
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    desc = getNowPlayingText(playlist.getCurrentItem());
                }

                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppTextHelper.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        // An unhandled item goes to the base class, and its answer is returned.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (handled) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll, playback state and current index every time the screen leaves the
        // foreground.
        savePosition();
        retainingInstance = false;
    }

    /**
     * On return from the background, an expandable playlist syncs with the manager's last status.
     * EXPANDED expands again, SAVED reloads with a 24-hour maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio471545_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * For track info, each section's heading, divider line and text are shown or hidden together.
     * For the progress dialog, the metadata fetch that fits the pending item's source is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView;
                        View sectionView;
                        View lineView;
                        TextView textView;
                        titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            String title = trackInfoTitle;
                            // A null or empty title shows the no-title string, so the dialog never
                            // has a blank heading.
                            if (title == null || title.length() <= 0) {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleView.setText(title);
                        }

                        // Artist, album and year follow the same pattern. A missing or empty value
                        // hides the heading, line and text, and otherwise the text is filled and
                        // shown.
                        boolean hasArtist = true;
                        String artist = trackArtist;
                        if (artist == null || artist.length() <= 0) {
                            hasArtist = false;
                        }

                        sectionView = trackInfoView.findViewById(R.id.artist_heading);
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (hasArtist) {
                            if (sectionView != null) {
                                sectionView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(artist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (sectionView != null) {
                                sectionView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        boolean hasAlbum = true;
                        String album = trackAlbum;
                        if (album == null || album.length() <= 0) {
                            hasAlbum = false;
                        }

                        sectionView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (hasAlbum) {
                            if (sectionView != null) {
                                sectionView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(album);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (sectionView != null) {
                                sectionView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        boolean hasYear = true;
                        String year = trackYear;
                        if (year == null || year.length() <= 0) {
                            hasYear = false;
                        }
                        sectionView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (hasYear) {
                            if (sectionView != null) {
                                sectionView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(year);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (sectionView != null) {
                                sectionView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        // The stream statistics section appears only when showTrackInfo built a
                        // non-empty stats text.
                        boolean hasShoutcast = (trackShoutcast != null && trackShoutcast.length() > 0);
                        sectionView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (hasShoutcast) {
                            if (sectionView != null) {
                                sectionView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (sectionView != null) {
                                sectionView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        boolean hasDescription = (trackDescription != null && trackDescription.length() > 0);
                        sectionView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (hasDescription) {
                            if (sectionView != null) {
                                sectionView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The saved scroll is applied in a post, after the description has
                                // been laid out. Before that the scroll view cannot move.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (sectionView != null) {
                                sectionView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            case GET_TRACK_INFO_DIALOG_ID: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // For a live item, the stream statistics are fetched only for a url that
                    // differs from lastBadStatsUrl. Otherwise the dialog opens at once with empty
                    // stats.
                    if (item.source.isLive()) {
                        String liveUrl = item.uri;
                        if (isNewUrl(liveUrl)) {
                            pendingItem = item;
                            MetadataFetchTask liveTask = new MetadataFetchTask(new Audio471545LoadCallback(this, item));
                            trackInfoTask = liveTask;
                            liveTask.execute(new String[]{liveUrl});
                        } else {
                            onTrackInfoReady(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        MetadataCallback callback = new Audio471545MetadataCallback(this, item);
                        // For an asset item, the asset file is opened under the playlist folder.
                        // Other items are read as streams from their uri.
                        if (item.isAsset()) {
                            AssetMetadataTask assetInfoTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetPath = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "sounds" with uri "a.mp3" opens "sounds/a.mp3".
                                // A null or empty folder leaves the uri unchanged.
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio471545TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to look up: the progress dialog is removed on a post, because it
                    // cannot be removed while it is being prepared, and the user is told there is no info.
                    if (handler != null) {
                        handler.post(new Audio471545ErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens. An unrecognised repeat mode ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = false;

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem selectedItem = shuffleSubmenu.findItem(
                        (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem loopMenuItem = menu.findItem(R.id.repeat_mode);
        if (loopMenuItem != null) {
            SubMenu repeatSubmenu = loopMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                MenuItem selectedItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        selectedItem = repeatSubmenu.findItem(R.id.repeat_mode_off);
                        break;
                    }

                    case ONE_TRACK: {
                        selectedItem = repeatSubmenu.findItem(R.id.repeat_mode_single);
                        break;
                    }

                    case ALL_TRACKS: {
                        selectedItem = repeatSubmenu.findItem(R.id.repeat_mode_all);
                        break;
                    }

                    default: {
                        selectedItem = repeatSubmenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /**
     * The request code is the set-as type. When the permission is granted, setAsRingtone runs
     * directly, because the storage check in setAsSound is already satisfied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case Audio471545.REQUEST_CODE_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case Audio471545.REQUEST_CODE_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case Audio471545.REQUEST_CODE_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared for every request code, whether the permission was granted,
        // denied or handled by the base class.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys that onCreate reads back. The scroll offset is captured only while the info
     * dialog is showing, since trackInfoView exists only then.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo",
                    pendingItem);
        }

        state.putString("LastBad7Html", lastBadStatsUrl);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView;
                scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the three receivers. The bindRequested guard
     * prevents a second bind while one is pending. The final updateSeekBar shows the disabled
     * state until onServiceConnected refreshes the bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The START action lets the service tell a plain bind from a play request.
            Intent serviceIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.STATE_CHANGED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.POSITION_CHANGED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.TRACK_CHANGED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.LanvoTor.LaguDJButuhKasihSayang.Audio471545.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471545.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471545.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * In the background, matches cache entries for each playlist item with the files on disk and
     * the service state. It returns whether anything changed, and onPostExecute then redraws the
     * list. It works only while both the playlist and the cache service exist.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio471545 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean updated = false;
            if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    boolean cacheEnabled = CachePreferences.isCacheEnabled();
                    boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                    if (activity.audioService != null) {
                        boolean sameAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                        AudioItem currentItem = null;
                        // When the service is playing another playlist, AudioItem.empty() is used
                        // as the current item, so no row counts as current.
                        if (sameAsService) {
                            currentItem = activity.audioService.getCurrentItem();
                        } else {
                            currentItem = AudioItem.empty();
                        }
                        int max = activity.playlist.size();
                        for (int i = 0; i < max; ++i) {
                            // Checked once per item, so cancel(true) in onStop ends the loop
                            // before the next entry.
                            if (isCancelled())
                                break;
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isCurrentItem = item.isSameTrack(currentItem);
                                //if pinned but the file is not on external storage anymore, unpin
                                if (activity.audioCacheService.hasEntry(uri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                    // A pinned entry whose file is gone becomes unpinned. A
                                    // DOWNLOADED entry is pinned if its file exists, and otherwise
                                    // goes back to NONE. With the cache disabled, exists stays
                                    // false, so each of these entries ends up unpinned or NONE.
                                    if (cacheItem.updated) {
                                        boolean exists = false;
                                        if (cacheEnabled) {
                                            if (activity.audioCacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                                                exists = file.exists();
                                            }
                                        }
                                        if (exists) {
                                            //the file is already pinned and the file exists
                                        } else {
                                            //there is no downloaded file to play, so unpin it
                                            updated = true;
                                            activity.audioCacheService.setUpdated(uri, false);
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        updated = true;
                                        boolean exists = false;
                                        if (cacheEnabled) {
                                            if (activity.audioCacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                                                exists = file.exists();
                                            }
                                        }
                                        if (exists) {
                                            //pin the file if the file exists
                                            activity.audioCacheService.setUpdated(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    //restart queued downloads and stop items that are no longer playing
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // Queued entries are downloaded again only when auto-download
                                    // is on. Entries marked playing or streaming that are not the
                                    // service's current item are set to STOPPED.
                                    if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.source.isLive()) {
                                            activity.audioCacheService.downloadWithoutAutoplay(item.uri);
                                        }
                                    } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrentItem || !sameAsService) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                                //if this item is selected then update its state
                                if (sameAsService && isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        updated = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a bound audio service, only the file and pin reconciliation
                        // runs. Playback states are left untouched.
                        int max = activity.playlist.size();
                        for (int i = 0; i < max; ++i) {
                            if (isCancelled())
                                break;
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                if (activity.audioCacheService.hasEntry(uri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                    if (cacheItem.updated) {
                                        boolean exists = false;
                                        if (cacheEnabled) {
                                            if (activity.audioCacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                                                exists = file.exists();
                                            }
                                        }
                                        if (exists) {
                                            //the file is already pinned and the file exists
                                        } else {
                                            //there is no downloaded file to play, so unpin it
                                            updated = true;
                                            activity.audioCacheService.setUpdated(uri, false);
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        updated = true;
                                        boolean exists = false;
                                        if (cacheEnabled) {
                                            if (activity.audioCacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                                                exists = file.exists();
                                            }
                                        }
                                        if (exists) {
                                            //pin the file if the file exists
                                            activity.audioCacheService.setUpdated(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task's result is ignored, so a finished sync never redraws after onStop.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter
                            = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the bar. Broadcasts are ignored while the service plays a
     * different playlist, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.STATE");
                intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so a missing or unknown name throws
                // here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time.
                    // Playing calls updateSeekBar, which sets the duration and restarts polling.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPause(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing: {
                        updateSeekBar();
                        updatePlayPause(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPause(false);
                        startBlinking();
                        break;
                    }

                    // Stopped resets the progress and clears the title, unless it already shows
                    // no_track.
                    case Stopped: {
                        resetProgress();
                        updatePlayPause(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws the rows, so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String text = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.NOW_PLAYING_TEXT");
                String title;
                // Empty text shows no_track. While stopped, an incoming text blanks the title
                // unless it shows no_track, matching the Stopped case above.
                if (text != null && text.length() != 0) {
                    title = text;
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title, and no dialog is shown.
                String error = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist replaces the local one, takes
     * the stored modes, is matched to the service, shown and handed over. A missing file leads to
     * an expansion from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471545.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before playlist is replaced. The service gets the new playlist only if
                // it had none or was holding the old local one.
                boolean handToService = (audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio471545_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    bindTrackList(playlist);
                    updateAdapter();
                    updateModeIcons();
                    // Saved again after loading, so the stored JSON carries the modes just
                    // applied.
                    savePlaylist();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471545.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handover rule as for a load, without saving. The manager already saved
                // because SAVE_AFTER_EXPANDING was set. The spinner stops even when no playlist
                // arrived.
                boolean handToService = (audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio471545_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    bindTrackList(playlist);
                    updateAdapter();
                    updateModeIcons();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471545.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471545.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only an expanding error stops the spinner. Loading and saving errors are
                // ignored, and an unknown status name makes valueOf throw.
                String statusString = intent.getStringExtra(
                        "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }
}
