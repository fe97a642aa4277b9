/*
 * Drives a music-player screen. It builds or loads a playlist of audio tracks, shows it in a
 * RecyclerView, and hands playback to a bound AudioService through intents that carry a track
 * index. Playlist loading and expansion run in Audio471553_PlaylistManager, which reports back
 * through local broadcasts. PlaylistManagerReceiver turns those broadcasts into a new playlist, an
 * adapter refresh and a hand-off to the service, while AudioServiceReceiver copies playback state
 * into the title, seek bar, time labels and play/pause buttons. Shuffle and repeat modes are kept
 * in a named private SharedPreferences file and copied onto both the local and the service
 * playlists. Long-press actions set ringtones through permission steps, share track text, drive
 * AudioCacheService downloads and fetch track metadata into a dialog, and binding and receiver
 * registration made in onStart are undone in onStop.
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
 * Serves as the click listener for the player controls and as the adapter's item-click and
 * context-menu listener, so row taps land in onItemClick and long presses land in
 * onCreateTrackContextMenu.
 */
public class Audio471553 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * A value of -1 means the id is not yet resolved. onCreate fills it from AppTextHelper when it
     * is still -1, and both share paths pass it back to get the app name used when a track yields
     * no share text.
     */
    int appNameResId = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the context-menu group of a ringtone action that is waiting on a permission step (1
     * ringtone, 2 notification, 3 alarm), or -1 when none is waiting. The same number is passed as
     * the request code to requestPermissions, so onRequestPermissionsResult can map the answer
     * back to a RingtoneManager type.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the row that the pending ringtone action targets. It is reset to -1
     * together with pendingPermissionRequest whenever the request completes, is declined or is
     * cancelled.
     */
    private int pendingPosition = -1;

    // Cache service
    private boolean cacheServiceBound;
    /**
     * Assigned only in cacheServiceConnection. While it is null, the download and delete actions
     * fall back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private CacheLoader cacheLoader;
    /**
     * Cancelled with interruption and cleared in onStop, so a background cache sweep stops once
     * the screen leaves view.
     */
    private CacheSyncTask cacheSyncTask;

    // Player service
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Binding completes
     * asynchronously after onStart, so nearly every control path checks this for null before use.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered with the local broadcast manager in onStart only
     * when its field is null, then unregistered and nulled in onStop. This keeps at most one copy
     * of each receiver registered across start/stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Playlist and list support
    private boolean refreshNeeded;
    /**
     * True when the track resources describe a playlist that the playlist manager service must
     * expand, rather than one built directly from the resource arrays. It is saved across
     * recreation and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both a playlist and the service exist. It is cleared after
     * being acted on in refreshPlaylistAdapter or onServiceConnected, and onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;
    protected RecyclerView trackList;
    /**
     * Its first fully visible row is saved as listIndex in savePreferencesState, and
     * refreshPlaylistAdapter scrolls back to that row when the list is rebound.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown on screen. It is replaced whole on PLAYLIST_LOADED and PLAYLIST_EXPANDED
     * broadcasts, and in onServiceConnected it is swapped for the service's own instance when the
     * two are the same list, so later edits such as shuffling act on the object the player uses.
     */
    private Playlist playlist;
    /**
     * The title, time and seek bar views are found lazily with findViewById on first use. onStop
     * nulls trackTitleView and seekBar so they are looked up again after the next start.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    // Controls and indicators
    boolean showingTrackInfo;
    private int toolbarColor;
    /**
     * Tint for the play, pause, prev and next buttons and for the title and time text.
     * setToolbarColor replaces it with a colour from the toolbar theme or from the toolbar swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their off state. setToolbarColor derives it
     * from primaryColor through the toolbar theme.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * updatePlayPauseButtons keeps exactly one of these two buttons visible, depending on whether
     * this screen's playlist is playing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast is reused by showToast, so repeated mode changes update one toast instead of
     * creating a new one each time.
     */
    private Toast toast = null;

    // Other instance values
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareButton = true;
    /**
     * Turns true only when the connection callback arrives. onStop and onServiceDisconnected reset
     * it to false.
     */
    private boolean serviceBound = false;
    /**
     * Records that bindService was called, and stays true until onStop unbinds. onStart binds only
     * when this flag and serviceBound are both false, which prevents a second bind while the first
     * is still pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists.
     * onCreateOptionsMenu starts the animation once it finds the item, and the flag is saved
     * across recreation.
     */
    private boolean progressPending;
    private boolean retainingConfig;
    /**
     * Phase of the paused-time blink. Each blinker tick shows or hides the current time according
     * to this flag and then flips it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * The last text passed to setTrackTitle. It survives recreation under the StatusText key and
     * is compared against the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once both the playlist and the service are available, and it takes precedence over
     * autoPlayPending.
     */
    private int autoPlayTrack = -1;

    // Refresh Action
    private MenuItem refreshMenuItem;

    // References when showing track info
    String trackInfoTitle;
    /**
     * These text fields fill the sections of the info dialog. fillTrackInfo writes them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation so an open dialog can be rebuilt.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root view of the inflated info dialog. It is created in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is captured from the live view in onSaveInstanceState,
     * reapplied by a posted scroll in onPrepareDialog, and reset to 0 when fresh info is shown.
     */
    int trackInfoScrollY;

    // Getting track info
    AudioItem pendingInfoItem;
    /**
     * The metadata fetch now running. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask currentInfoTask;
    /**
     * Compared by isNewUrl before a live stream's stats are fetched, and saved and restored under
     * the LastBad7Html key. It is declared volatile so that a write made on one thread is visible
     * to reads on another.
     */
    volatile String lastBadStatsUrl;

    /**
     * A Handler created without a Looper binds to the constructing thread, which for an activity
     * is the main thread. Runnables posted here, such as the one in showTrackInfo, therefore run
     * on the UI thread where dialogs can be shown.
     */
    private final Handler handler = new Handler();

    // Parent reachability
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    // Utilities
    private String describeTrack(AudioItem item)
    {
        // Builds "title (artist, album, year)" from only the parts that are present, appends the
        // uri for web items, and uses the bare uri when there is no title; the result is wrapped
        // in the listening_to string. Example: title Song, artist A, no album, year 1999 gives
        // "Song (A, 1999)". With no title and uri x.mp3 it gives "x.mp3".
        String intro = "";

        if (item != null)
        {
            String name = item.title;
            if (name != null && name.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, so a title with nothing else stays bare, for example "Song".
                if (haveArtist || haveAlbum || haveYear)
                {
                    name = name + " (";

                    // Parts are joined with ", " starting from the first one present. Album and
                    // year without an artist give "Song (Album, 1999)", with no leading comma.
                    if (haveArtist)
                    {
                        name = name + artist;

                        if (haveAlbum)
                        {
                            name = name + ", " + album;
                        }

                        if (haveYear)
                        {
                            name = name + ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        name = name + album;

                        if (haveYear)
                        {
                            name = name + ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        name = name + year;
                    }

                    name = name + ")";
                }

                intro = name;

                // Web items also carry their address after a space, for example "Song (A) "
                // followed by the uri, so shared text says where the track can be found.
                if (item.isWebUrl())
                {
                    if (intro.length() > 0)
                    {
                        intro = intro + " ";
                    }

                    intro = intro + item.uri;
                }
            }
            else
            {
                // Without a title, the uri is used alone, unless it is also null or empty, in
                // which case the result stays empty.
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    intro = item.uri;
                }
            }
        }

        // A null item, or one with no title and no uri, gives an empty result, so the caller can
        // fall back to the app name.
        return intro.length() > 0 ? getString(R.string.listening_to, intro) : intro;
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts in setRingtone. Any other
     * value throws IllegalArgumentException; every shown caller passes TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getTypeLabel(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM:
            {
                return getString(R.string.alarm_sound);
            }
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, and only a device that reports
        // PHONE_TYPE_NONE counts as lacking it. The ringtone menu entry and setRingtone use this
        // check to refuse call ringtones on such devices.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private SharedPreferences getPrefs()
    {
        // Repeat and shuffle modes live in this named private file. It is separate from the
        // activity-scoped getPreferences file, which holds the list position and player state.
        return getSharedPreferences("com.LanvoTor.LaguDJButuhKasihSayang.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, and returns OFF when nothing is stored. The playlist, service and OFF
     * fallbacks below apply only when no preferences object is returned. A stored name that is not
     * a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
     * Preferences are tried first, then the local playlist, then the service, and finally
     * SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.playlistMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            }
            else
            {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Asks the playlist manager service to LOAD the saved Audio471553_playlist.json, passing
     * maxAgeMs as the MAX_AGE_MILLISECS extra. onCreate passes 0 while restoring an info dialog or
     * a pending fetch and DAY_IN_MILLIS otherwise. PlaylistManagerReceiver handles the LOADED or
     * NOT_LOADED broadcast that follows.
     */
    private void loadPlaylist(long maxAgeMs)
    {
        Intent intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.action.LOAD", null, this, Audio471553_PlaylistManager.class);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", "Audio471553_playlist.json");
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Builds a playlist shell that holds the key, the build mode, the stored shuffle and repeat
     * modes and this class name as id, and publishes it with setCurrentPlaylist. It then starts
     * the EXPAND action with the four track resource arrays, the JSON file name and
     * SAVE_AFTER_EXPANDING set. The refresh indicator runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void requestPlaylistExpansion()
    {
        Intent intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio471553_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio471553/playlist_901011_417767_471553";
        expander.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Audio471553_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILES_RES_ID", R.array.Audio471553_track_files);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio471553_track_titles);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio471553_track_descriptions);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio471553_track_types);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", "Audio471553_playlist.json");
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the options menu is not built yet, the animation is deferred through progressPending
        // rather than lost.
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and swapping its
     * playlist on later calls, then scrolls to the saved row. When both playlist and service exist
     * it also serves a pending auto-play. An explicit autoPlayTrack wins over autoPlayPending.
     * Playback starts only if the service is stopped, or paused on a different list, so a paused
     * session of this same list is left alone.
     */
    private void refreshPlaylistAdapter()
    {
        if (trackList == null)
        {
            return;
        }

        if (trackList.getAdapter() == null)
        {
            // The activity passes itself as context, item-click listener and context-menu
            // listener, together with the row layout for this screen.
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio471553));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads the activity-private file that savePreferencesState writes. With nothing saved,
        // listIndex defaults to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }

                // The request is consumed even when playback was not started, so each auto-play
                // request fires at most once.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Publishes the in-memory playlist as the manager's current playlist, then sends the SAVE
     * action for Audio471553_playlist.json. Callers are onStop, for expandable lists, and the
     * PLAYLIST_LOADED branch of the receiver.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.action.SAVE", null, this, Audio471553_PlaylistManager.class);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", "Audio471553_playlist.json");
        Audio471553_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so only newer
     * releases need the Settings.System.canWrite check.
     */
    private boolean canWriteSettings()
    {
        boolean writeSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            writeSettings = Settings.System.canWrite(this);
        }

        return writeSettings;
    }

    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view to show progress. If the options menu has not created
     * the item yet, it records progressPending so onCreateOptionsMenu can start the animation
     * later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Collapses the indicator if the item exists and clears any deferred start, so a refresh that
     * finishes before the menu exists does not start animating afterwards.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in the activity's own preferences. Nothing is written when the layout manager is missing.
     */
    private void savePreferencesState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION is returned when no row is fully visible, for example on an empty list,
            // and it is saved as 0 so the later scroll gets a valid index.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION)
            {
                firstItem = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause or the
                    // refresh path continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's list isSameAs this activity's playlist. AudioServiceReceiver, the
     * seek listener, prev/next and the play/pause buttons all gate on this, so playback started
     * from another list does not drive this screen's controls.
     */
    private boolean isPlayingCurrent()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setTrackTitle(final String nowPlaying)
    {
        // statusText is set before the view is touched, so the text survives in saved state even
        // when the title view is not found.
        statusText = nowPlaying;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(nowPlaying);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, persists
     * REPEAT_MODE and toasts statusMessage when it is non-empty. Options-menu choices pass null so
     * no toast appears.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String statusMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, and reshuffles each one
     * when shuffle turns on. The service list is shuffled only when there is no local playlist or
     * when matchesPlaylist returns false for it, so a list already reshuffled above is not
     * shuffled a second time.
     */
    private void setShuffleMode(final Playlist.PlaylistMode shuffleMode, String statusMessage)
    {
        if (playlist != null)
        {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // When the service is unbound, or holds no list, only the local playlist and the stored
        // preference change.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.matchesPlaylist(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * Stops the blinking and leaves the current time visible.
     */
    private void stopBlinker()
    {
        // Both references are checked because the timer may have left the time view invisible
        // mid-cycle. Stopping the blinker then forcing the view visible guarantees the time is
        // shown.
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resyncs every playback widget from the service. When there is no service, or another list is
     * playing, it disables and zeroes the seek bar, shows play, resets both times to 0:00, sets
     * the title to no_track and stops the blinker. Otherwise it loads duration and position, where
     * -1 from the service shows as 0:00, installs the seek listener and, while playing, schedules
     * progressUpdater.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop nulls the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService == null || !isPlayingCurrent())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinker();

                // The rows are redrawn so that any playing-state marks the adapter draws are
                // cleared.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The seek bar range becomes the track duration. With a duration of 180000 and
                    // a position of 60000, for example, the thumb sits a third of the way along.
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when the view has not been found yet, or when
                    // it shows nothing or the no_track placeholder. This way a now-playing text
                    // delivered by broadcast is not replaced by the plain track title.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posting here, and again inside progressUpdater, gives one tick per
                        // second while playing. The chain stops by itself once isPlaying turns
                        // false.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek. setProgress calls made by the updater and the
                        // receiver also reach this listener, but with fromUser false, and they
                        // must not move playback.
                        if (fromUser && audioService != null)
                        {
                            // The time label follows the thumb in every case, but the service
                            // seeks only when it is playing this playlist.
                            if (isPlayingCurrent())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The buttons reflect the live player state once the seek bar has been set up.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored, so callers can pass an optional status text straight
        // through.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the shuffle button with primaryColor when shuffle is on and with secondaryColor when
     * play is sequential, resetting the icon for the sequential case.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
    {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }

                case SHUFFLE:
                {
                    color = primaryColor;
                    break;
                }

                default:
                {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Uses the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. Either active
     * mode gets the primary tint and OFF gets the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }

                case ONE_TRACK:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }

                default:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows exactly one of play or pause. Pause appears only when playing is true and the service
     * is playing this playlist, so callers can pass the raw player state without checking which
     * list is active.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlayingCurrent();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Toggles the current time display while playback is paused
    private Blinker timeBlinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (timeBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing, by re-posting itself on the seek bar
     * only while isPlaying is true. After a pause the loop ends at the next tick. It also does
     * nothing once the seek bar or the service reference is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report. The label shows 0:00,
                    // and the seek bar clamps the negative progress to its minimum.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog with back or an outside touch calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Without stream info, or with the empty sentinel, only the title and description are set.
     * With info, a non-empty song title is appended after a blank line, giving "Station", two
     * separators, then "Song". A stats block is built with online status, current and unique
     * listeners, peak, max and bitrate, one per line. Artist, album and year are cleared in both
     * cases.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        if (info == null || info == ShoutcastInfo.empty())
        {
            trackInfoTitle = item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
        }
        else
        {
            String separator = System.getProperty("line.separator");
            String title = info.getSongTitle();
            if (title.length() > 0)
            {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";

            // A non-zero online field selects the online string, and zero selects the offline one.
            trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, info.bitrate);

            trackInfoDescription = item.description;
        }
    }

    /**
     * Handles a finished metadata fetch. It clears the task and the pending item at once, then on
     * the UI thread removes progress dialog 3, fills the fields and shows info dialog 2 scrolled
     * to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        currentInfoTask = null;
        pendingInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog drops the managed progress dialog entirely, so onCreateDialog
                    // builds a fresh one and its cancel listener for the next fetch.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * A colour of -1 means none was supplied, and the primary tint is then taken from the toolbar
     * theme's primary text colour. If that theme attribute is missing, the previous primaryColor
     * is kept. The secondary tint is derived from the primary one through the same theme, or
     * equals it when there is no theme. Every control is then retinted, and the indicators keep
     * the secondary tint until their next update.
     */
    private void setToolbarColor(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }

        // secondaryColor starts equal to primaryColor so that, without a toolbar theme, the
        // indicators match the other controls.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Marks position as current, hands the whole playlist to the service and starts its play
     * action with TRACK_INDEX. Nothing is sent when the adapter has no item at that index or the
     * service reference is null. If the service is not bound yet it binds with the same intent,
     * otherwise the controls refresh at once.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // The row is read through the adapter, so the index refers to the list as displayed.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view forces a fresh lookup on the next title update.
            trackTitleView = null;

            // When not bound, refreshPlaybackUi runs later from onServiceConnected instead of
            // here.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for call ringtones, that the device has telephony. Each
     * failure shows a long toast naming the reason. When all checks pass, SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int position, int type)
    {
        String state = Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                // isValidIndex guards getItem, so an out-of-range row reports the
                // could-not-get-item error instead of failing.
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null)
                {
                    if (selectedItem.source.isLive())
                    {
                        String msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else
                {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remembers the action and the row, then asks the user to open the system write-settings
     * screen for this package. OK launches it with request code 50, which onActivityResult checks
     * before resuming through requestRingtonePermission. Cancel, back or a dismissal clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int position)
    {
        pendingPermissionRequest = type;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.LanvoTor.LaguDJButuhKasihSayang"));
                        // The result returns to onActivityResult under code 50, and the pending
                        // fields set above carry the action across that round trip.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(message, dialogClickListener, cancelListener);
    }

    /**
     * Second step for ringtone actions, which makes sure WRITE_EXTERNAL_STORAGE is granted. When
     * the platform says a rationale is due, a confirm dialog comes first. In either case the
     * request code is the action type (1, 2 or 3), so onRequestPermissionsResult can choose the
     * RingtoneManager type. When the permission is already granted, the action runs at once and
     * the pending state is cleared.
     */
    private void requestRingtonePermission(final int type, final int position)
    {
        pendingPermissionRequest = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest still holds the action type here,
                                // because only the negative and cancel paths reset it.
                                ActivityCompat.requestPermissions(Audio471553.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(message, dialogClickListener, cancelListener);
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Permission already granted
            switch (type)
            {
                // Action types map as 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
                // TYPE_ALARM, matching the context-menu groups and onRequestPermissionsResult.
                case 1:
                {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Gives a newly loaded playlist to the service while keeping the service's current track. If
     * the service list is not isEqualTo the old local list but isSameAs the new one, the current
     * index is carried over. When the service plays the item at index 4 of its list and the new
     * list holds that item at 6, for example, the new current index becomes 6. A list that is not
     * the same returns without any hand-off.
     */
    private void handPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the item the service
                    // is playing. Otherwise the playing item is searched for in the new list.
                    if (servicePlaylistIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem()))
                    {
                        // Locate the service's current track in the new playlist
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null)
                        {
                            servicePlaylistIndex = newPlaylist.indexOf(currentServiceItem);
                            // When indexOf returns -1, the search falls back to a match on the
                            // item's uri.
                            if (servicePlaylistIndex == -1)
                            {
                                servicePlaylistIndex = newPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        }
                        else
                        {
                            servicePlaylistIndex = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex))
                    {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }

                // The service's playback state is copied onto the new list before the list is
                // handed over, so the list reports the real state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * On connect it stores the service, refreshes the controls, starts the blinker if this list is
     * paused, and reconciles the two playlists. An empty service list receives this playlist. A
     * service list that isSameAs this one replaces the local playlist and the adapter's data, so
     * both point at the service's object. Pending auto-play then runs, without the
     * stopped-or-paused check used in refreshPlaylistAdapter, and the indicators are redrawn from
     * the stored modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Paused playback of this list resumes the time blink after recreation, matching what
            // the Paused broadcast does.
            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (timeBlinker != null)
                {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (samePlaylist)
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared here. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it stores the reference, calls setCurrentFile with
     * audio_cache.dat, then calls loadAndMerge with this screen's Audio471553_cache.dat.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio471553_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // On disconnect the bound flag and cacheLoader are cleared, but audioCacheService
            // keeps its reference.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    @Override
    public void onItemClick(int position)
    {
        // A negative position is ignored, so no play request is sent for it.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item carries its action as the group id and the row position as the item id, which
     * is how onContextItemSelected recovers both. The groups are 6 for info (added only for a
     * non-null item), 1 for ringtone (which also needs telephony), 2 for notification, 3 for alarm
     * and 4 for share, each behind its show flag. An invalid position adds no items at all.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A null item still gets the generic menu title and the ringtone, notification,
                // alarm and share entries, though not the info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio471553_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. The result code is not used;
     * canWriteSettings is checked again instead. If the permission is now granted, the stored
     * action continues to the storage-permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingPermissionRequest != -1 && pendingPosition != -1)
                    {
                        requestRingtonePermission(pendingPermissionRequest, pendingPosition);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingPosition = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play sends the service this playlist and its current index, or 0 without a playlist. Pause
     * and stop forward their actions to the service. Prev and next go through the service when it
     * is playing this list, and otherwise only move the local current index and redraw the rows.
     * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        startIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        startIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
                        this.startService(startIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // isPlayingCurrent returns true only with a non-null service, so the service
                    // reference is safe to use for the intent below.
                    if (isPlayingCurrent())
                    {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        this.startService(prevIntent);
                    }
                    else if (playlist != null)
                    {
                        // Moving the local index before playback exists lets the next play start
                        // from the newly selected row.
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrent())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        this.startService(nextIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                {
                    // Any mode other than SEQUENTIAL is treated as on, so the toggle turns it off.
                    Playlist.PlaylistMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat:
                {
                    switch (getRepeatMode())
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * The item id carries the row position and the group carries the action, as set in
     * onCreateTrackContextMenu. The ringtone groups 1 to 3 check write-settings first and then the
     * storage permission. Handled groups return true. Unknown groups, and an id of -1, are passed
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            int group = item.getGroupId();

            switch (group)
            {
                case 1:
                {
                    if (showRingtoneMenu)
                    {
                        // Without write-settings access, the settings screen is requested first,
                        // and its result later continues into requestRingtonePermission.
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }

                case 2:
                {
                    if (showNotificationMenu)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }

                case 3:
                {
                    if (showAlarmMenu)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }

                case 4:
                {
                    if (showShareMenu)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                // The share text is built by describeTrack for the long-pressed
                                // row, not for the playing track.
                                String payload = describeTrack(selectedItem);
                                // Empty for an item with neither title nor uri; the app name is
                                // shared then.
                                if (payload.length() == 0)
                                {
                                    payload = getString(R.string.listening_to, AppTextHelper.getAppName(this, appNameResId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, payload);
                            }
                            else
                            {
                                String msg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            String msg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Stores the item and shows progress dialog 3. onPrepareDialog then starts the
                // actual metadata fetch for pendingInfoItem.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            selectedItem.source.isLive();

                            pendingInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Downloads a non-live, downloadable track with autoplay. A PendingIntent for the
                // service's PLAY action carries the track index, the playlist id, the manager
                // prefix, the title and a nested PendingIntent that reloads the saved playlist. It
                // is given to the cache service either directly or through a DOWNLOAD intent with
                // AUTOPLAY set.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                                !selectedItem.source.isLive())
                        {
                            // PendingIntents that differ only in extras are treated as the same
                            // one, so the play and load intents each take their own
                            // RequestCodes.next() value to stay separate.
                            int requestCode = RequestCodes.next();
                            Playlist itemPlaylist = playlist;
                            String title = selectedItem.title;

                            Intent playIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
                            if (itemPlaylist != null)
                            {
                                playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYLIST_ID", itemPlaylist.id);
                            }
                            playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYLIST_MANAGER_PREFIX", Audio471553_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio471553_PlaylistManager.createLoadIntent(this, "Audio471553_playlist.json");
                            playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    String actionName = "com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DOWNLOAD";
                                    Intent intent = new Intent(actionName, null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY", true);
                                    intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                String msg = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // The same download path without autoplay, either called directly on the cache
                // service or sent as a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadWithoutAutoplay(selectedItem.uri);
                            }
                            else
                            {
                                String actionName = "com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DOWNLOAD";
                                Intent intent = new Intent(actionName, null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs a bound cache service. When it is unbound, the menu item is
                // still consumed but nothing is cancelled.
                case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }

                case 14:
                case 15:
                {
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause applies only when this row is the current track of the list the service is
                // playing. Other rows are ignored.
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
                        if (isCurrentTrack)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    break;
                }

                // Stop follows the same rule as pause: it acts only on the current track of the
                // list being played.
                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
                        if (isCurrentTrack)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                }

                // Restarts from zero. For the playing track it seeks the player to 0 and clears
                // the cached progress. For any other row, only the cached progress is reset, which
                // needs a bound cache service. The list is redrawn only when something changed.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
                        boolean uiChanged = false;
                        if (isCurrentTrack)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            uiChanged = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                uiChanged = true;
                            }
                        }
                        if (uiChanged)
                        {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file for the row, either directly on the bound cache service
                // or through a DELETE intent to AudioCacheService.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            }
                            else
                            {
                                String actionName = "com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DELETE";
                                Intent intent = new Intent(actionName, null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", selectedItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Runs in this order: inflate the controls stub, wire the control listeners, set up the list,
     * restore dialog and status state, read AutoPlayTrack, then obtain a playlist. When the
     * manager is idle, an expandable list is loaded from file and a fixed list is built straight
     * from the resource arrays. When the manager is busy, the result arrives later by broadcast,
     * and a running expansion restarts the spinner. Colours are applied last so they reach the
     * inflated controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean handlingMetadataRequest = false;

        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio471553_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);

            // NO_ID keeps the id declared in the inflated layout instead of replacing it with an
            // inflated id.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        this.trackList = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes cannot alter the RecyclerView's own size, so setHasFixedSize lets row
        // updates skip a full relayout.
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppTextHelper.getAppNameResId(this);
        }

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadStatsUrl = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a metadata fetch was under way. That makes the
            // playlist load below pass a maximum age of 0.
            handlingMetadataRequest = pendingInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Refresh flags are restored so the options menu, built after onCreate, keeps or
            // removes the refresh item and resumes its animation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio471553_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio471553_track_types,
                    R.array.Audio471553_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !handlingMetadataRequest ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A list that is not expandable needs no service round trip. It is built from the
                // four resource arrays and bound at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio471553/playlist_901011_417767_471553";
                expander = expander.withResources(this,
                        R.array.Audio471553_track_files,
                        R.array.Audio471553_track_titles,
                        R.array.Audio471553_track_descriptions,
                        R.array.Audio471553_track_types);
                expander.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, expandability is computed so the refresh
            // action appears. After recreation, the saved flags are kept as they were.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio471553_track_types,
                        R.array.Audio471553_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If an expansion is already running, for example one started before rotation, its
            // spinner is restarted. PLAYLIST_EXPANDED will stop it.
            if (Audio471553_PlaylistManager.isExpanding(this))
            {
                // Already expanding
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        setToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track-info dialog built around audio_track_info, and onPrepareDialog fills
     * its fields. OK or cancel clears showingTrackInfo so the dialog is not restored after
     * recreation. Dialog 3 is an indeterminate progress dialog whose cancel stops the running
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;

        switch (dialogId)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // When no task is running yet, cancelling only closes the dialog, and
                        // pendingInfoItem stays set.
                        if (currentInfoTask != null)
                        {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progress;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    /**
     * Share is shown as an action icon or removed, depending on showShareButton. The refresh item
     * is kept only when refreshNeeded is set, and keeping its reference is what lets
     * startRefreshAnimation work. A spinner requested earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = this.getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareButton)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch and the blinker and drops the service reference. Unbinding is left to
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (currentInfoTask != null)
        {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }

        pendingInfoItem = null;
        if (timeBlinker != null)
        {
            timeBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position, then re-expands the playlist. The shuffle items set the
     * mode but leave processed false, so the superclass also sees them. The repeat items act only
     * when a playlist exists. Share uses the service's current title plus a web uri, else
     * describeTrack of the local current item, else the app name. Unhandled ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = true;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // The position is saved first so the rebuilt list can scroll back to the same row.
                savePreferencesState();
                requestPlaylistExpansion();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    processed = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            }

            case R.id.share:
            {
                String payload = "";
                // The share text is taken from the service's track when one is active, otherwise
                // from the current item of this playlist, and falls back to the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getCurrentTitle();
                    // The no_track placeholder is never shared as a title, and in that case only
                    // the uri, if any, is used.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        payload = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.isWebUrl())
                    {
                        if (payload.length() > 0)
                        {
                            payload = payload + " ";
                        }
                        payload = payload + selectedItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    int currentTrack = playlist.getCurrentIndex();
                    // An index of -1 means no current track, which leaves the payload empty so the
                    // app-name fallback applies.
                    if (currentTrack != -1)
                    {
                        payload = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (payload.length() == 0)
                {
                    payload = getString(R.string.listening_to, AppTextHelper.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, payload);
                startActivity(intent);
                break;
            }

            default:
                processed = false;
                break;
        }

        if (processed)
        {
            return true;
        }
        else if (super.onOptionsItemSelected(item))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving on each pause lets refreshPlaylistAdapter scroll back to this row when the list
        // is next bound.
        savePreferencesState();

        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown, so dialog 2 is refilled from the stored fields,
     * including after rotation. Dialog 3 starts the fetch for pendingInfoItem here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows the track_has_no_title string instead.
                    titleText.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title)
                    );
                }

                // Each optional section (artist, album, year, stream stats and description) shows
                // its heading, divider and text only when its value is non-empty. Otherwise all
                // three are hidden.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out.
                            // Scrolling right away would be clamped to the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts fetching the metadata when it is prepared; with no pending item it
            // removes itself on the next loop and tells the user there is no info.
            final AudioItem item = pendingInfoItem;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    // A live stream is fetched again only when its URI differs from
                    // lastBadStatsUrl; otherwise empty info is shown without a request.
                    if (isNewUrl(item.uri))
                    {
                        pendingInfoItem = item;
                        // The load callback receives the item, so the result is paired with the
                        // track it was requested for.
                        MetadataFetchTask infoTask = new MetadataFetchTask(new Audio471553TrackInfoLoadCallback(this, item));
                        currentInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // The empty info leads showTrackInfo to show only the item's title and
                        // description.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingInfoItem = item;
                    MetadataCallback listener = new Audio471553TrackMetadataCallback(this, item);

                    // Assets are opened as file descriptors, with the playlist folder as prefix
                    // when one is set. Folder music and uri a.mp3, for example, open music/a.mp3.
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        currentInfoTask = assetTask;
                        try
                        {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();

                            // If the asset cannot be opened, the pending state is cleared and
                            // Audio471553TrackInfoFallback is posted for the item instead of
                            // starting a task.
                            currentInfoTask = null;
                            pendingInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio471553TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Other non-live items have their metadata read from the uri by
                        // StreamMetadataTask.
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        currentInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // Without a pending item, Audio471553TrackInfoErrorRunnable is posted on the
                // handler instead of starting a fetch.
                handler.post(new Audio471553TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens. Repeat off is the default choice when the mode is neither ONE_TRACK nor ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem shuffleModeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                MenuItem repeatModeItem = null;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }

                repeatModeItem = repeatMenu.findItem(repeatModeId);

                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone action types; when permission is granted, the stored
     * row is set as that RingtoneManager type. A denial, or an empty result array, does nothing.
     * Other codes go to the superclass. The pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPosition = -1;
    }

    /**
     * When returning to an expandable list, it follows the manager's last status: EXPANDED starts
     * a fresh expansion, and SAVED reloads the file with DAY_IN_MILLIS as the maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio471553_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                requestPlaylistExpansion();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // This flag is set when the activity is being recreated for a configuration change, and
        // onPause clears it again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending fetch item, the info dialog fields, the refresh
     * flags and the status text. The scroll offset is read from the live view and saved only while
     * the dialog is showing; otherwise no offset is saved, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadStatsUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to AudioService with the START action once per start/stop
     * cycle, registers the three local receivers, then refreshes the controls. Until the bind
     * completes, the refresh may show the idle state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.STATE_CHANGED");

            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.POSITION_CHANGED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.TRACK_CHANGED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sweep, unbinds, unregisters every receiver, drops the cached views and
     * stops the refresh spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio471553_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding depends on serviceBindRequested rather than serviceBound, so a bind that has
        // not connected yet is also undone.
        if (serviceBindRequested)
        {
            this.unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' background unchanged. The text colour, including -1,
     * goes to setToolbarColor, which treats -1 as "take it from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int background, int text)
    {
        if (background != -1)
        {
            toolbarColor = background;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        setToolbarColor(text);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist. STATE_CHANGED
     * maps the state name onto the buttons, the seek bar and the blinker, then redraws the rows.
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrent())
            {
                return;
            }

            if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.STATE");
                intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState,
                // and NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        // Preparing counts as playing for the buttons, so pause already shows
                        // while the track loads.
                        updatePlayPauseButtons(true);
                        stopBlinker();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing:
                    {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;
                    }

                    case Paused:
                    {
                        // The time stops at the paused position and blinks until the next
                        // Preparing, Playing or Stopped state.
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null)
                        {
                            timeBlinker.start();
                        }
                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinker();

                        // A stopped player blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int newPosition = intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            }
            else if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track. While the player is stopped, any other new
                // text is blanked, matching what the Stopped branch does.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Ringtone set successfully
            }
            else if ("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.ERROR".equals(action))
            {
                // Error setting ringtone
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the stored repeat and
     * shuffle modes, hand it to the service, rebind the list and redraw the indicators. LOADED
     * also saves the list and resyncs the controls and blinker. EXPANDED stops the spinner.
     * NOT_LOADED falls back to an expansion. An ERROR status of ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean serviceHoldsPlaylist = false;
                if (audioService != null)
                {
                    // This is computed before the swap, against the old playlist. If the service
                    // had no list, or held one that isSameAs the old one, it is given the new list
                    // outright.
                    serviceHoldsPlaylist = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio471553_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    handPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (serviceHoldsPlaylist)
                    {
                        // Reached only when audioService was non-null at the check above, since
                        // serviceHoldsPlaylist starts false and is set only inside that branch.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (timeBlinker != null)
                        {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                requestPlaylistExpansion();
            }
            else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceHoldsPlaylist = false;
                if (audioService != null)
                {
                    serviceHoldsPlaylist = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio471553_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    handPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceHoldsPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant, otherwise valueOf throws.
                // Load and save errors have no effect here.
                String statusKey = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.STATUS");
                if (statusKey != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A background sweep that reconciles cache entries with the files on disk and with what is
     * playing. It returns whether anything changed, so onPostExecute knows whether to redraw the
     * list. An updated entry whose file is missing loses its updated flag. A DOWNLOADED entry is
     * marked updated when its file exists, and reset to NONE when it does not.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio471553 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Cached files count as present only while on-device caching is enabled. With
                // caching off, every updated or DOWNLOADED entry is treated as having no file.
                boolean saveOnDevice = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service plays this list, each item is compared with the service's
                    // current item. Otherwise the comparison is made against AudioItem.empty().
                    boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem activeItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on every pass, so a cancel(true) from onStop ends the
                    // loop at the next item.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean activeTrack = item.isSameTrack(activeItem);

                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.updated)
                                {
                                    boolean fileExists = false;

                                    if (saveOnDevice && activity.audioCacheService != null)
                                    {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String path = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                            if (new File(path).exists())
                                            {
                                                fileExists = true;
                                            }
                                        }
                                    }

                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setUpdated(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;

                                    if (saveOnDevice && activity.audioCacheService != null)
                                    {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String path = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                            if (new File(path).exists())
                                            {
                                                fileExists = true;
                                            }
                                        }
                                    }

                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setUpdated(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED items that are downloadable and
                                // not live are started without autoplay.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLive())
                                    {
                                        activity.audioCacheService.downloadWithoutAutoplay(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING entry for a track that is not the
                                    // service's current one is reset to STOPPED.
                                    if (!active || !activeTrack)
                                    {
                                        // No track selected, or this is not it - reset state to stopped
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The active track's entry then takes the live player state: STREAMING
                            // or PLAYING while playing, and PAUSED while paused.
                            if (active && activeTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound service only the file checks run. Playback states and queued
                    // downloads are left unchanged.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.updated)
                                {
                                    boolean fileExists = false;

                                    if (saveOnDevice && activity.audioCacheService != null)
                                    {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String path = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                            if (new File(path).exists())
                                            {
                                                fileExists = true;
                                            }
                                        }
                                    }

                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setUpdated(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;

                                    if (saveOnDevice && activity.audioCacheService != null)
                                    {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String path = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                            if (new File(path).exists())
                                            {
                                                fileExists = true;
                                            }
                                        }
                                    }

                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setUpdated(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the task uses the raw AsyncTask types. onPostExecute casts
            // it back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object object)
        {
            Boolean resultObject = (Boolean) object;

            // This runs on the UI thread, and a cancelled task or an unchanged cache leaves the
            // list as it is.
            if (!isCancelled() && resultObject.booleanValue())
            {
                if (activity.trackList != null)
                {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * True for a non-null url that differs from the last stream found to have no stats page; null
     * is never new.
     */
    private boolean isNewUrl(String url)
    {
        // With lastBadStatsUrl null, any non-null url counts as new. Once lastBadStatsUrl holds a
        // stream's uri, onPrepareDialog shows empty info for that stream instead of fetching its
        // stats again.
        return url != null && !url.equals(lastBadStatsUrl);
    }
}
