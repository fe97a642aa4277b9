/*
 * Runs one audio playlist screen: it builds the playlist from bundled resource arrays, or asks the
 * playlist manager service to load, expand and save it, and local broadcasts report the results.
 * It binds to AudioService to play tracks, and mirrors the service state in the seek bar, the time
 * labels, the play and pause buttons and the track title. The activity owns the playlist field and
 * hands it to the service; the shuffle and repeat modes persist in a named preferences file.
 * onCreate inflates the controls and starts loading, onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters in reverse. A context menu on each row
 * offers track info dialogs, ringtone, notification and alarm setting behind permission prompts,
 * sharing, and cache actions.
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
 * Extends the base activity and implements the button, item-click and row context-menu listener
 * interfaces, so the control panel and the PlaylistAdapter both call back into this one object.
 * Most fields are read and written on the UI thread. PlaylistCacheTask also reads playlist,
 * cacheService and audioService from its background thread.
 */
public class Audio471552
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener{

    // The maximum age of a loaded playlist file
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    // Dialog ids
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog builds a progress dialog or an
     * info dialog for them, and onPrepareDialog fills or starts work for them each time one is
     * shown.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids tag the context menu items, while each item's id carries the track index.
     * onContextItemSelected switches on the group and reads the index from getItemId.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DISPLAY_TRACK_INFO = 6;
    /**
     * The download, cache and playback groups below are dispatched in onContextItemSelected. Each
     * of their branches ends in return true or reaches the final return true, whether or not an
     * action ran.
     */
    private static final int MENU_GROUP_AUTOPLAY_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    private static boolean trackingEnabled = true;

    // Checks if the parent activity is reachable
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    // Should we show the "Ringtone" item on the context menu?
    private boolean ringtoneMenuEnabled = true;

    // Should we show the "Notification sound" item on the context menu?
    private boolean notificationMenuEnabled = true;

    // Should we show the "Alarm sound" item on the context menu?
    private boolean alarmMenuEnabled = true;

    // Should we show the share item on the context menu?
    private boolean shareMenuEnabled = true;

    // Should we show the share button on the action bar?
    private boolean shareActionEnabled = true;

    // Local broadcast manager for Audio broadcast receiver
    private LocalBroadcastManager localBroadcastManager;

    // Broadcast receiver for SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;

    // Broadcast receiver for AudioService
    private AudioServiceReceiver audioServiceReceiver;

    // Broadcast receiver for PlaylistManagerService
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Request code of the pending ringtone operation
    private int pendingRequestCode = -1;

    // Track index of the pending ringtone operation
    private int pendingTrackIndex = -1;

    // Type of player last used
    private PlayerType playerType = PlayerType.STREAM;

    // Toast used for short status messages
    private Toast toast = null;

    // Toolbar color
    private int toolbarColor;

    // Current color of enabled icons
    private int activeColor = -536870913;

    // Current color of disabled icons
    private int inactiveColor = -536870913;

    // Controller for currently playing audio
    private AudioService audioService;

    // Controller for audio download and cache management
    private AudioCacheService cacheService;

    // Handler used to execute code on the UI thread
    private final Handler handler = new Handler();

    // Toggles the visibility of the current time view
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run applies blinkVisible and then flips it, so successive calls alternate.
            // blinkVisible starts false, so the first call hides the view, the second shows it,
            // the third hides it again. Nothing happens until the time view has been looked up.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // The time text view that blinks while playback is paused
    private TextView currentTimeView;

    // The total time text view
    private TextView totalTimeView;

    // The seek thumb that shows and controls the playback progress
    private SeekBar seekBar;

    // Whether the next blink step shows the current time view
    private boolean blinkVisible = false;

    // The current playlist
    private Playlist playlist;

    // App name resource ID
    int appNameResId = -1;

    // True when bound to the audio service
    private boolean serviceBound = false;

    // Service binding pending
    private boolean serviceBinding = false;

    // True when bound to the audio cache service
    private boolean cacheServiceBound;

    // The track index to switch to when our service connects
    private int autoPlayTrack = -1;

    // The track title view
    private TextView trackTitleView;

    // Status text
    private String statusText;

    // Play button
    private ImageButton playButton;

    // Pause button
    private ImageButton pauseButton;

    // Static track info dialog
    private View trackInfoView;

    // Currently running task to get track info
    TrackInfoTask trackInfoTask;

    // Track info item (only needed on cancel when track info task is being executed)
    AudioItem trackInfoItem;

    // The url of the last stream found to have no stats page
    volatile String lastBadStatsUrl;

    // Track info title
    String trackInfoTitle;

    // Track info album name
    String trackInfoAlbum;

    // Track info artist
    String trackInfoArtist;

    // Track info year
    String trackInfoYear;

    // Track info shoutcast data
    String trackInfoShoutcast;

    // Track info description
    String trackInfoDescription;

    // Track info scrollview position
    int trackInfoScrollY;

    // True if track info is currently showing
    boolean showingTrackInfo;

    // True if the playlist is expandable
    private boolean playlistExpandable;

    // There is a pending refresh, run it once the service connects
    private boolean refreshPending;

    // Lists the items in the playlist
    protected RecyclerView recyclerView;

    // Layout manager for item list
    protected LinearLayoutManager layoutManager;

    // Refresh button or progress item
    private MenuItem refreshMenuItem;

    // True if we need to start the progress animation when the refresh menu item becomes available
    private boolean progressPending;

    // True if activity needs a refresh button
    private boolean needRefreshAction;

    // Task that updates the cache state of the playlist items in the background
    private PlaylistCacheTask cacheTask;

    // Cache loader
    private CacheLoader cacheLoader;

    // True while a non-configuration instance is being retained
    private boolean retainingInstance;

    // Display rotation at startup
    private int displayRotationValue = -1;

    // Runnable used to update the seek thumb
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Ends the update chain once the service reference is gone; onDestroy nulls
            // audioService, so a queued run after destruction returns here.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                // A position of -1 is treated as having no position, and the label then reads
                // 0:00. Any other value is formatted by TimeFormatter, so 65000 ms would show as
                // one minute and five seconds in that format.
                final int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                // Schedule next update
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Returns the name of the analytics event of this activity.
     */
    private static String getAnalyticsEventName() {
        // Lowercases the literal and appends a suffix, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    // Returns the track description, used as both the share text and the "Listening to" text
    private String buildTrackDescription(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                trackDescription = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty. Fields join with a comma and a space in the fixed order artist,
                // album, year. Example: title Song, artist A, no album, year 2001 gives Song (A,
                // 2001); with only year 2001 it gives Song (2001).
                if (hasArtist || hasAlbum || hasYear) {
                    trackDescription += " (";
                    if (hasArtist) {
                        trackDescription += artist;
                        if (hasAlbum) {
                            trackDescription += ", " + album;
                        }
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackDescription += album;
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                }
                // Web items also get their uri after a space, so the text names the source
                // address.
                if (item.isWebUrl()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            } else {
                // With no title the uri alone is used and no parentheses are added; a null or
                // empty uri leaves the result empty.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        // An item with no title and no uri yields an empty string, so the caller can fall back to
        // the app name.
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : trackDescription;
    }

    /**
     * If we have permission, do a set ringtone else request set ringtone permission.
     */
    private void setRingtoneOrRequestPermission(int requestCode, int trackIndex) {
        // Save the pending request code and track index
        pendingRequestCode = requestCode;
        // The request code and track index are kept in fields because the rationale dialog and the
        // permission result arrive in later callbacks that must know which sound type and which
        // track to act on. A value of -1 in both means nothing is pending.
        pendingTrackIndex = trackIndex;

        // Do we have permission to write to external storage?
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation, then run the request dialog
                final String message = getString(R.string.file_save_permission_request);
                // Clicking OK in the rationale dialog launches the system prompt with
                // pendingRequestCode. The answer reaches onRequestPermissionsResult, whose cases 1
                // to 3 match the codes used here.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // showConfirmDialog wires both buttons to this one listener, so
                                // the id tells them apart. Cancel or any other id drops the
                                // pending request.
                                switch(id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Run request for permission asynchronously
                                    ActivityCompat.requestPermissions(Audio471552.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Clear pending data
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear pending data
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed - request permission asynchronously
                ActivityCompat.requestPermissions(Audio471552.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Set the ringtone
            switch(requestCode) {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types. Any other code
            // starts nothing, but still reaches the clearing below.
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            // Clear pending data
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge through
     * unchanged. onCreate passes 0 while track info is showing or pending; onRestart passes the
     * 24-hour constant, 24*60*60*1000 = 86,400,000 ms. PlaylistManagerReceiver handles the loaded
     * and not-loaded broadcasts for this activity's action prefix.
     */
    private void loadPlaylist(long maxAge) {
        // Load playlist asynchronously
        final Intent getIntent = new Intent(
                "com.LanvoTor.LaguDJButuhKasihSayang.Audio471552.PlaylistManager.action.LOAD", null, this, Audio471552_PlaylistManager.class);
        getIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", "Audio471552_playlist.json");
        getIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(getIntent);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Clears the task and the item first. A later cancel of the progress dialog then finds no
        // task, and onSaveInstanceState stops writing the item.
        trackInfoTask = null;
        trackInfoItem = null;

        // Show the dialog on the UI thread
        if (handler != null) {
            // Posting through the handler, which was created with the activity, runs the dialog
            // work on the UI thread whatever thread calls this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String trackStatus = "";
                    // Stream statistics are used only when present and not the shared empty
                    // instance. The title then becomes the item title, a blank line, and the
                    // current song, for example Station, two line breaks, Song; an empty song
                    // title keeps just the item title.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        final String endl = System.getProperty("line.separator");
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                                ?  item.title + endl + endl + shoutcastInfo.getSongTitle()
                                : item.title;
                        // The status block starts with online or offline, where online is any
                        // non-zero value. Current and unique listeners, peak, maximum and bitrate
                        // follow, one per line, joined with the platform line separator.
                        trackStatus = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        trackStatus = trackStatus
                                + endl + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                + endl + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                + endl + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                + endl + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = trackStatus;
                    // Artist, album and year are blanked for every item here, so onPrepareDialog
                    // hides those three sections in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // returns early without filling the views when it is false.
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    // The result is discarded, so lastBadStatsUrl is not updated here.
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle mode indicator
     * @param shuffleMode
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        // Shuffle tints the button's current drawable with the active color. Sequential, or any
        // other value, resets the drawable and uses the inactive color.
        switch(shuffleMode) {
        case SHUFFLE:
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;

        case SEQUENTIAL:
        default:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Sets the shuffle mode
     * @param shuffleMode The new shuffle mode
     * @param toastMessage A toast message that is shown after setting the shuffle mode,
     * can be null
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastMessage) {
        // Set shuffle mode in playlist loaded by UI
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;

            // If in shuffle mode, shuffle playlist loaded by UI
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set shuffle mode in playlist loaded by the service
        Playlist loadedPlaylist = null;
        // The service is asked for its own playlist, because it can hold a different Playlist
        // instance than the one this screen loaded. Each instance gets the mode separately.
        if (audioService != null) {
            loadedPlaylist = audioService.getPlaylist();
        }
        if (loadedPlaylist != null) {
            loadedPlaylist.playlistMode = shuffleMode;

            // If in shuffle mode, shuffle the service playlist unless its tracks match the UI playlist
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE
                    && !(playlist != null && loadedPlaylist.matchesPlaylist(playlist))) {
                loadedPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save shuffle mode in preferences
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by its enum name, so getPlaylistMode can restore it with
                // valueOf. commit writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show toast message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the repeat mode indicator
     * @param repeatMode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        // ONE_TRACK and ALL_TRACKS use the active color with different drawables; OFF, or any
        // other value, uses the plain repeat drawable in the inactive color.
        switch(repeatMode) {
        case ONE_TRACK:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;

        case ALL_TRACKS:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;

        case OFF:
        default:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Sets the repeat mode
     * @param repeatMode
     * @param toastMessage A toast message that is shown after setting the repeat mode,
     * can be null
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Set player repeat mode
        if (audioService != null) {
            // The service and the UI playlist each receive the mode. PlaylistManagerReceiver
            // reapplies the saved mode whenever a newly loaded playlist replaces the field.
            audioService.setRepeatMode(repeatMode);
        }

        // Set playlist repeat mode
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save repeat mode in preferences
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is saved by name for getRepeatMode's valueOf lookup on the next start
                // or toggle.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show toast message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     *  Pop up a confirm dialog.
     *  Both buttons call doWork, cancelling the dialog calls cancelWork.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener doWork,
                                   DialogInterface.OnCancelListener cancelWork) {
        // Both buttons share one click listener, so the caller must switch on the button id.
        // Dismissing the dialog without a button, for example with back, calls cancelWork instead.
        final AlertDialog okCancel = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, doWork)
                .setNegativeButton(android.R.string.cancel, doWork)
                .setOnCancelListener(cancelWork)
                .create();
        okCancel.show();
    }

    /**
     * Updates the play and pause buttons
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Determine visibility of play and pause buttons
        isPlaying = (isPlaying && isPlayingPlaylist());

        // Update the pause and main button visibility
        if (playButton == null) {
            // isPlaying is already narrowed above to playback of this activity's own playlist, so
            // audio started from another playlist leaves the play button visible here. Both
            // buttons are found once and cached in fields.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of the two buttons is visible at any time; GONE also removes the hidden
            // one from the layout, so they take the same place.
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewUrl(final String nextUrl) {
        // True for any non-null uri other than lastBadStatsUrl. A null uri is never new, and while
        // lastBadStatsUrl is null every non-null uri counts as new.
        return (nextUrl != null && !nextUrl.equals(lastBadStatsUrl));
    }

    // True if the cached file for the given cache path exists
    private boolean cachedFileExists(final String path) {
        // The argument is a cache file name resolved through getCachedPath before the existence
        // check. The result is false when no cache service is connected or the name is null or
        // empty.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Asks the user to grant the system settings write permission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Set the pending request code and track index
        pendingRequestCode = requestCode;
        // The pending fields survive the trip to the system settings screen. onActivityResult
        // reads them back under request code 50 to retry the original operation.
        pendingTrackIndex = trackIndex;

        // Ask user if they want to grant system settings write permission
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch(id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request system settings write permission
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri makes the settings screen open on this app's own
                            // write-settings page.
                            intent.setData(Uri.parse("package:com.LanvoTor.LaguDJButuhKasihSayang"));
                            // Request code 50 must match the case in onActivityResult that resumes
                            // the pending ringtone request.
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Clear pending data
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear pending data
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands the loaded playlist to the service, keeping the service's current track and state.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. When the service has no playlist
        // yet, the new one is installed directly, with no index or state copied.
        if (audioService != null && newPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();
                // Both callers set the playlist field to newPlaylist before calling, so this
                // compares the service list with the new list. If they differ and isSameAs also
                // fails, the method returns and the service keeps its own list.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if it still points at the service's
                    // current item. Otherwise that item is searched in the new list, first with
                    // indexOf, then by uri. Example: the service reports index 3, but after a
                    // reload the playing item sits at 5, so 5 is found and used.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A search that finds nothing (-1), or an index past the end, leaves the new
                    // list's own current index untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so both report the same state
                // after the hand-over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(final String message) {
        // One Toast is created lazily and reused with new text, so a new message replaces the one
        // on screen instead of queueing behind it. Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means use the toolbar theme's primary text color; any other value is taken as
     * is. If the color is -1 and there is no toolbar theme, activeColor keeps its previous value,
     * which at first is the field's initial value.
     */
    private void applyTheme(final int color) {
        // Get active color
        if (color == -1) {
            final int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            activeColor = color;
        }
        // inactiveColor equals activeColor unless a toolbar theme exists, in which case it comes
        // from that theme's secondary text color with activeColor passed along.
        inactiveColor = activeColor;
        final int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
        }

        // Update theme
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator retint them once the modes are known.
        final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Starts the set ringtone operation on the service
     */
    private void startSetRingtone(final int index, final int ringtoneType) {
        // The path needs mounted external storage, a loaded playlist and a valid index. Each
        // failure shows a long toast naming the problem, and no service is started.
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            final AudioItem item = playlist.isValidIndex(index)
                    ? playlist.getItem(index)
                    : null;
            if (item != null) {
                // Live items are refused, with the requested type's name in the message.
                if (item.source.isLive()) {
                    final String type = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, type), Toast.LENGTH_LONG).show();
                    return;
                }
                // If user attempts to set ringtone on WiFi-only device, show error
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The item, the playlist folder and the sound type travel as extras.
                // SetRingtoneReceiver is registered for the service's RINGTONE_SET and ERROR
                // actions.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            final String type = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Method <code>setTotalTimeText</code> sets the text in the total time text view.
     *
     * @param totalTimeText a <code>String</code> value representing the total time
     */
    private void setTotalTimeText(final String totalTimeText) {
        // The view is found once and cached. A layout without time_total makes the call do
        // nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Method <code>playTrack</code> tells the service to play the track with the specified index
     * and binds to the service if it is not bound yet.
     */
    private void playTrack(final int trackIndex) {
        // Save current track index in the playlist loaded by the UI
        if (playlist != null) {
            // The UI playlist records the index first, so the choice is kept, and saved on pause,
            // even when no service is connected yet and nothing plays.
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView must already be set, which onCreate does. If there is no adapter or the
        // adapter returns no item, the method returns before touching the service.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }

        // Play the audio item
        if (audioService != null) {
            // The service receives the UI playlist, so the TRACK_INDEX extra refers to the same
            // list the user tapped.
            audioService.setPlaylist(playlist);

            // Reset the start position
            audioService.startPosition = 0;

            // Disable auto-play
            audioService.setAutoStart(false);

            // Run the play action
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The play action goes through startService, so the service keeps running after this
            // activity unbinds in onStop.
            intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clear the cached track title view
            trackTitleView = null;

            // Bind to the service if not already bound
            if (!serviceBound) {
                // The same play intent is reused to bind. serviceBinding marks a binding that
                // onStop must undo; when already bound, the controls are refreshed at once
                // instead.
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateServiceState();
            }
        }
    }

    /**
     * Method <code>setCurrentTimeText</code> sets the time text of the seek slider.
     *
     * @param currentTimeText a <code>String</code> value
     */
    private void setCurrentTimeText(final String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Returns the ringtone type name
     * @param type Type
     */
    private String getRingtoneTypeName(final int type) {
        // Only the three RingtoneManager types used by startSetRingtone are accepted; any other
        // value throws IllegalArgumentException with the value in the message.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Set the track title
     */
    private void setTrackTitle(String title) {
        // Keep the title as the status text
        statusText = title;

        // statusText is what updateServiceState and the stopped handlers compare with the no_track
        // string to decide whether to replace or clear the title. It is also saved across
        // recreation and reapplied in onCreate.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sends the expand action instead of load. The intent carries the resource ids of the track
     * file, title, description and type arrays and asks for a save afterwards. PLAYLIST_EXPANDED,
     * or ERROR_EXPANDING, stops the refresh animation started at the end of this method.
     */
    private void expandPlaylist() {
        // Run intent
        final Intent intent = new Intent(
                "com.LanvoTor.LaguDJButuhKasihSayang.Audio471552.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio471552_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The key and playlistId are the same values onCreate uses for the static build, so both
        // paths describe the same playlist identity.
        builder.key = "Audio471552/playlist_901011_417767_471552";
        builder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = this.getClass().getName();
        // The freshly built playlist, carrying the saved shuffle and repeat modes, is handed to
        // the manager class through its static setter before the service is started.
        Audio471552_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILES_RES_ID", R.array.Audio471552_track_files);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio471552_track_titles);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio471552_track_descriptions);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio471552_track_types);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", "Audio471552_playlist.json");
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the refresh animation
        startRefreshAnimation();
    }

    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Update the RecyclerView
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as all three listener arguments;
            // later calls only swap the playlist into the existing adapter.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio471552));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Read saved list position from preferences
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The scroll position comes from the activity's own preferences, written by
            // savePlaybackPosition, and defaults to 0.
            final int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Play the requested track if the player is buffering, or paused on another playlist
        if (playlist != null && audioService != null) {
            // A requested autoplay track, or a pending refresh, is handled once both a playlist
            // and a service exist. Playback starts only if the service is active, or paused on a
            // different playlist; a pause on this same playlist is left alone.
            if (autoPlayTrack >= 0) {
                final boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed even when no playback started, so an AutoPlayTrack extra
                // fires at most once.
                autoPlayTrack = -1;
            } else if (refreshPending) {
                final boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            // Done refreshing playlist
            refreshPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file, while the list position uses
        // getPreferences, which is private to this activity class.
        return getSharedPreferences("com.LanvoTor.LaguDJButuhKasihSayang.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the repeat mode in order of precedence:
     * 1. Saved repeat mode
     * 2. Playlist repeat mode
     * 3. Service repeat mode
     * 4. Default repeat mode (OFF)
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // With the stored name or the OFF default always supplied, this line sets the mode
            // whenever getPrefs returns a file, and the fallbacks below run only when it returns
            // null. valueOf throws IllegalArgumentException for a stored name that is not a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Gets the shuffle mode in order of precedence:
     * 1. Saved shuffle mode
     * 2. Playlist shuffle mode
     * 3. Service shuffle mode
     * 4. Default shuffle mode (SEQUENTIAL)
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode shuffleOn = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // As in getRepeatMode, the stored name or SEQUENTIAL is always returned when
            // preferences exist, so the playlist and service fallbacks below run only when
            // getPrefs yields null.
            shuffleOn = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (shuffleOn == null) {
            if (playlist != null) {
                shuffleOn = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleOn = audioService.getPlaylistMode();
            } else {
                shuffleOn = Playlist.PlaylistMode.SEQUENTIAL;
            }

        }
        return shuffleOn;
    }

    /**
     * Saves the list position and the track index
     */
    private void savePlaybackPosition() {
        if (layoutManager == null) {
            return;
        }

        // Get the index of the first completely visible item
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, for example with an empty list, is saved as 0, so the next restore scrolls
        // to the top.
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        // Save state to preferences
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putInt("listIndex", listIndex);
                // The playback state name and the current index are written only when a playlist
                // exists; the list index is written in every case.
                if (playlist != null) {
                    e.putString("playerState", playlist.playbackState.name());
                    e.putInt("currentTrack", playlist.getCurrentIndex());
                }
                e.commit();
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // Means the service holds the same playlist as this activity, by isSameAs, not that audio
        // is actually playing. Most control updates check it, so playback of another playlist does
        // not drive this screen's controls.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android M no runtime check exists for writing system settings, so the method
        // reports true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // Always true on Pre-Marshmallow
        return true;
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        // When the options menu has not been created yet, progressPending defers the animation,
        // and onCreateOptionsMenu calls back here when it finds the flag set.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared even without a menu item, so a deferred start is also
        // cancelled.
        progressPending = false;
    }

    /**
     * Updates the UI to reflect the state of the audio service.
     */
    private void updateServiceState() {
        // The seek bar is looked up on each call because onStop clears the field; a layout without
        // one makes the whole update a no-op.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Without a service, or while it holds another playlist, the controls reset to an idle
        // display: disabled bar, zero times, no_track title, no blinking, and a redrawn list.
        if (audioService == null || !isPlayingPlaylist()) {
            // Update seek bar views
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            // Show play and hide pause button
            updatePlayPauseButtons(false);

            // Reset the time indicator
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            // Tell user that there is no current track
            setTrackTitle(getString(R.string.no_track));

            // Stop blinking the current time
            stopTimeBlink();

            // Refresh the list
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service title replaces the current one only when no title view was cached, no
            // title was set, or it still reads no_track, so a title set by a broadcast is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getCurrentTitle());
            }
            final int seekPosition = audioService.getPosition();
            String currentTimeText;
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                currentTimeText = TimeFormatter.format(seekPosition);
            } else {
                seekBar.setProgress(0);
                currentTimeText = "0:00";
            }
            setCurrentTimeText(currentTimeText);
            final int duration = audioService.getDuration();
            // An unknown duration of -1 shows 0:00 as the total time; otherwise the formatted
            // duration is shown.
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }
            // The one-second progress loop starts only while playing. Each call while playing
            // posts another update.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Update the on-seek-changed listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        // Only seek if this activity's playlist is playing
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

        // Update play and pause buttons
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Stops blinking and shows the current time view
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            // The view is forced visible after stopping, because the blinker may have left it
            // INVISIBLE partway through a cycle.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio471552_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int accentColor) {
        // -1 means no primary color: the control panel keeps its layout background, while
        // applyTheme still runs with the accent color.
        if (primaryColor != -1) {
            // Set the music controls color
            toolbarColor = primaryColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(accentColor);
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is static, so one instance serves every creation of this activity.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Activity lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers and onStop unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        this.setToolbarTitle(R.string.Audio471552_activity_title);

        // Set up the music control panel
        final ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            // The inflated id NO_ID leaves the inflated layout with its own id.
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                // Hide the stub if it did not inflate
                musicStub.setVisibility(View.GONE);
            }
        }

        // Set button click listeners
        if (playButton == null) {
            // Listeners are attached only to buttons the inflated panel actually has; missing ids
            // are skipped without error.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Find the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Set whether playlist has fixed size
        recyclerView.setHasFixedSize(true);

        // Set the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            // The app name resource is looked up once; sharing later uses it as the fallback text.
            appNameResId = AppTextHelper.getAppNameResId(this);
        }

        // Restores the track info fields, so a recreated info dialog shows the same text and
        // scroll position, along with the title, refresh state and expandability flags. The keys
        // match those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            // Retrieve track info indicator
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Restore the last html
            lastBadStatsUrl = savedInstanceState.getString("LastBad7Html");

            // Get track info item
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // Get track info fields
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Get track info scroll position
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get track title
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Reapplies the restored title to the view; a null saved title leaves the view as
                // inflated.
                setTrackTitle(statusText);
            }

            // Show progress item
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Get whether activity has a refresh action item
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Check whether this playlist is expandable
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // An absent extra or -1 means no autoplay. A value is consumed later by
            // updatePlaylistView or onServiceConnected, whichever first has both a playlist and a
            // service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A refresh is never pending at creation; only other code paths set it.
        refreshPending = false;

        // Determine whether the playlist manager is loading or expanding the playlist
        if (Audio471552_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager is already loading or expanding, no new request is sent. On a
            // fresh start the expandability flags are computed here; a restored state already
            // carries them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio471552_track_types, R.array.Audio471552_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Start the refresh animation if we're expanding the playlist
            if (Audio471552_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable playlists go through the manager's JSON file; others are built
            // synchronously from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio471552_track_types, R.array.Audio471552_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load playlist
                final long maxAge = !showingTrackInfo && trackInfoItem == null
                        ? PLAYLIST_MAX_AGE_MILLISECS
                        : 0;
                // A max age of 0 is passed while the info dialog is showing or an item is pending;
                // otherwise the 24-hour constant, 86,400,000 ms, is passed.
                loadPlaylist(maxAge);
            } else {
                // Create the playlist from static resources
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio471552/playlist_901011_417767_471552";
                final Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                                             R.array.Audio471552_track_files,
                                             R.array.Audio471552_track_titles,
                                             R.array.Audio471552_track_descriptions,
                                             R.array.Audio471552_track_types);
                resourceBuilder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
                resourceBuilder.playlistMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = this.getClass().getName();
                // The static playlist is assigned directly with the saved modes, and the list is
                // shown without waiting for any broadcast.
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad into layout
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get rotation value
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // Set theme
        applyTheme(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause, so the next
        // updatePlaylistView scrolls back to the same row.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt the running fetch. The item is cleared and the blinker
        // stopped so that no queued work touches this destroyed activity's views.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        // Nulling the service reference makes any queued progressUpdater run return at its first
        // check.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            final String getting = getString(R.string.getting_track_info);
            progressDialog.setMessage(getting);
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch task. With no task, for example
            // after showTrackInfo has already cleared it, nothing is done.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            return progressDialog;
        case DIALOG_SHOW_TRACK_INFO:
            // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing the flag on OK or cancel stops onSaveInstanceState from
                            // recording a scroll position, and lets onCreate request the normal
                            // 24-hour load age again.
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                .create();
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_SHOW_TRACK_INFO:
            // onPrepareDialog runs on every show, including after recreation; the views are filled
            // only while showingTrackInfo is set and the view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A null or empty title falls back to the track_has_no_title string.
                final String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title);
                titleText.setText(title);
            }
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, stream status, description) shows its
            // heading, divider and text only when its string is non-empty; otherwise all three
            // views are set to GONE, so the section leaves no gap.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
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
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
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
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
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
            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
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
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Post the scroll operation so it executes after layout
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                // trackInfoScrollY comes from the saved state after recreation, or
                                // is reset to 0 by showTrackInfo for a new dialog.
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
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
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // With no item to fetch, the progress dialog removes itself on the next UI pass, since
            // it cannot be dismissed inside prepare, and the user is told there is no info.
            if (trackInfoItem == null) {
                if (handler != null) {
                    handler.post(new TrackInfoErrorHandler(this));
                }
                return;
            }
            final AudioItem item = trackInfoItem;
            if (item.source.isLive()) {
                // A live item whose uri equals lastBadStatsUrl skips the metadata fetch and shows
                // the info dialog with empty stream fields.
                if (isNewUrl(item.uri)) {
                    // The item stays set while the fetch runs, so onSaveInstanceState can store it
                    // if the activity is recreated mid-fetch.
                    trackInfoItem = item;
                    final DownloadCallback streamListener = new DownloadCallback(this, item);
                    final MetadataFetchTask fetchTask = new MetadataFetchTask(streamListener);
                    trackInfoTask = fetchTask;
                    fetchTask.execute(new String[]{item.uri});
                } else {
                    // Same station as last time, show the track info with no fields
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
                return;
            }
            trackInfoItem = item;
            final TrackInfoListener trackInfoListener = new TrackInfoListener(this, item);
            // Asset items are opened from the app's assets through a file descriptor for
            // AssetMetadataTask; other items are read from their uri by StreamMetadataTask.
            final boolean isLocal = item.isAsset();
            if (isLocal) {
                final AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);
                trackInfoTask = assetTask;
                try {
                    String assetPath = item.uri;
                    // A playlist still loading when a restored dialog is prepared gives no folder,
                    // so the asset fails to open and the catch below shows the item's own info.
                    String folder = playlist != null ? playlist.folder : null;
                    if (folder != null && !"".equals(folder))  {
                        // Example: folder music and uri song.mp3 give music/song.mp3. A null or
                        // empty folder leaves the uri unchanged.
                        assetPath = folder + "/" + assetPath;
                    }
                    AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                    assetTask.execute(new AssetFileDescriptor[]{descriptor});
                } catch (IOException e) {
                    e.printStackTrace();
                    // When the asset cannot be opened, the task and the item are cleared and
                    // TrackInfoApplier is posted with the item.
                    trackInfoTask = null;
                    trackInfoItem = null;
                    if (handler != null) {
                        handler.post(new TrackInfoApplier(this, item));
                    }
                }
            } else {
                final StreamMetadataTask streamTask = new StreamMetadataTask(trackInfoListener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio471552_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the playlist cacher
        if (cacheTask != null) {
            // The cache task is cancelled, so its loop stops at the next isCancelled check and
            // onPostExecute does not run.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBinding) {
            // Unbinding happens only when serviceBinding is set, which onStart and playTrack do
            // before bindService. Both flags are reset, so onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Stop receivers
        if (audioServiceReceiver != null) {
            // The receivers are unregistered and nulled so onStart registers fresh ones.
            // Broadcasts sent while stopped are not received, and onStart's final
            // updateServiceState brings the controls up to date.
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

        // Get rid of track title reference
        trackTitleView = null;

        // Get rid of seek bar reference
        seekBar = null;

        // Cancel the refresh animation
        stopRefreshAnimation();
    }

    /**
     * Start the PlaylistManager service to save the playlist
     */
    private void savePlaylist() {
        // As in expandPlaylist, the playlist is handed over through the manager's static setter;
        // only the file name travels in the SAVE intent.
        final Intent intent = new Intent(
                "com.LanvoTor.LaguDJButuhKasihSayang.Audio471552.PlaylistManager.action.SAVE", null, this, Audio471552_PlaylistManager.class);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", "Audio471552_playlist.json");

        Audio471552_PlaylistManager.setLoadedPlaylist(playlist);

        // Run intent
        startService(intent);
    }

    /**
     * Registered in onStart for the set-ringtone service's success and error actions, and removed
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            final String action = intent.getAction();
            if ("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies the service's broadcasts to the controls. The isPlayingPlaylist check first drops
     * every broadcast while the service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            // Only handle broadcasts when this activity's playlist is playing
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.STATE");
                intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState constant
                // name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                // Preparing resets the bar and the time to zero, and already shows the pause
                // button and the service's current title.
                case Preparing:
                    // Set the track title
                    if (audioService != null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    // Show pause button, hide play button
                    updatePlayPauseButtons(true);

                    // Stop blinking the track time
                    stopTimeBlink();

                    // Reset the seek bar
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    // Update the current time
                    setCurrentTimeText("0:00");
                    break;

                // Paused starts the blinking time label; Preparing, Playing and Stopped all stop
                // it.
                case Paused:
                    // Show the play button, hide the pause button
                    updatePlayPauseButtons(false);

                    // Start blinking the track time
                    if (blinker != null) {
                        blinker.start();
                    }

                    break;

                case Playing:
                    // updateServiceState reloads the duration, position and title, and restarts
                    // the progress loop, because the service is now playing.
                    updateServiceState();

                    // Show the pause button, hide the play button
                    updatePlayPauseButtons(true);

                    // Stop blinking the track time
                    stopTimeBlink();
                    break;

                case Stopped:
                    if (seekBar == null) {
                        // The seek bar field may have been cleared by onStop, so it is looked up
                        // again before resetting.
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    // Change the time indicator to zero
                    setCurrentTimeText("0:00");

                    // Show play and hide pause button
                    updatePlayPauseButtons(false);

                    // Stop blinking the track time
                    stopTimeBlink();

                    // If the "No current track" string is already set, don't clear it
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Refresh the list so the playing indicator updates
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change ends with a full list redraw and returns, so the checks for
                // other actions below are skipped.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar time indicator
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    final int position = intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A non-empty one is replaced by an
                // empty title while the service is stopped, unless the title currently reads
                // no_track, in which case the new text is shown.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the title while the service is stopped
                    title = "";
                }
                setTrackTitle(title);
                return;
            }


            if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                final String errorMessage = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles PlaylistManager broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            final String action = intent.getAction();
            if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list; a service holding no playlist counts as playing this one.
                final boolean isPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Use the shuffle and repeat modes for the loaded playlist for this activity
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode playlistMode = getPlaylistMode();
                final Playlist loadedPlaylist = Audio471552_PlaylistManager.getLoadedPlaylist();

                // Set the loaded playlist as the playlist for this activity
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // The sync may already give the new list to the service; the block below sets
                    // it again, and resets the start position, when the old list was the one in
                    // the service.
                    syncWithServicePlaylist(playlist);

                    updatePlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, with the modes just applied, is handed back to the
                    // manager and saved right away.
                    savePlaylist();

                    // Set the loaded playlist as the playlist on the player
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateServiceState();

                    // Blink the time if the player is paused
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Blinking resumes when, after the swap, the service is paused on this
                        // activity's playlist.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist was not loaded, so expand it
                expandPlaylist();
            } else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that no save is sent here, because
                // expandPlaylist already asked for a save after expanding, and there is no state
                // refresh or blinking. The refresh animation stops even when no playlist came
                // back.
                final boolean isPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Use the shuffle and repeat modes for the loaded playlist for this activity
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode playlistMode = getPlaylistMode();
                final Playlist loadedPlaylist = Audio471552_PlaylistManager.getLoadedPlaylist();

                // Set the loaded playlist as the playlist for this activity
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncWithServicePlaylist(playlist);

                    updatePlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Set the loaded playlist as the playlist on the player
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop refresh animation
                stopRefreshAnimation();
            } else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471552.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has an effect, stopping the animation started by
                    // expandPlaylist.
                    switch(PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        // Stop refresh animation
                        stopRefreshAnimation();
                        break;

                    case ERROR_LOADING:

                    case ERROR_SAVING:

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with current playback, off the UI
     * thread. The activity field must be set before execute, and the Boolean result tells
     * onPostExecute whether any entry changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio471552 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Stays false unless some cache entry is rewritten, so an unchanged playlist causes no
            // redraw.
            boolean handledCaching = false;

            // Nothing to do without a playlist and a cache service
            if (activity.playlist == null || activity.cacheService == null) {
                return new Boolean(handledCaching);
            }

            // The cache and auto-download settings are read once per run, so every item is checked
            // against the same values.
            final boolean isCacheEnabled = CachePreferences.isCacheEnabled();
            final boolean isQueueEnabled = CachePreferences.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                final boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                boolean isPlayingTrack = false;
                AudioItem currentItem = null;

                // When the service holds another playlist, items are compared against
                // AudioItem.empty() instead of the service's current item.
                if (isPlayingPlaylist) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                final int size = activity.playlist.size();
                // The loop checks isCancelled on every step, so onStop's cancel ends it early.
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    final String uri = item.uri;
                    isPlayingTrack = item.isSameTrack(currentItem);

                    // If item has a cache entry, set its cache status
                    if (activity.cacheService.isDownloaded(uri)) {
                        final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        // An entry marked updated keeps the mark only while caching is on and its
                        // file exists. A DOWNLOADED entry gains the mark if its file exists, or
                        // drops to NONE. Example: with caching disabled, updated entries lose the
                        // mark and downloaded ones become NONE.
                        if (cacheItem.updated) {
                            // Verify that media file exists for updated items
                            if (!(isCacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                activity.cacheService.setUpdated(uri, false);
                                handledCaching = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // Verify that the downloaded media file exists
                            if (isCacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                activity.cacheService.setUpdated(uri, true);
                            } else {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            handledCaching = true;
                        }

                        // Restart items that are queued if the user has queueing enabled
                        final CacheItem.CacheState queuedState = cacheItem.state;
                        // With auto-download on, queued entries that are downloadable and not live
                        // restart without autoplay. A PLAYING or STREAMING entry becomes STOPPED
                        // unless it is the current track of the playlist the service holds.
                        if (isQueueEnabled && queuedState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable()
                                && !item.source.isLive()) {
                                activity.cacheService.downloadWithoutAutoplay(item.uri);
                            }
                            // Items that are not the playing track should not be streaming or playing
                        } else if (queuedState == CacheItem.CacheState.PLAYING
                                  || queuedState == CacheItem.CacheState.STREAMING) {
                            if (! (isPlayingPlaylist && isPlayingTrack)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                handledCaching = true;
                            }
                        }
                    }

                    // If item is currently playing, set its status
                    if (isPlayingPlaylist && isPlayingTrack) {
                        // The current track's status follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other player state the loop
                        // continues without marking a change.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        } else {
                            // Don't modify the status of media item
                            continue;
                        }
                        handledCaching = true;
                    }
                }
            } else {
                // Without a service, only the file checks run; queue and playback statuses are
                // left as they are.
                final int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    final String uri = item.uri;

                    // If item has a cache entry, set its cache status
                    if (activity.cacheService.isDownloaded(uri)) {
                        final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        if (cacheItem.updated) {
                            // Verify that media file exists for updated items
                            if (!(isCacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                activity.cacheService.setUpdated(uri, false);
                                handledCaching = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // Verify that the downloaded media file exists
                            if (isCacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                activity.cacheService.setUpdated(uri, true);
                            } else {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            handledCaching = true;
                        }
                    }
                }
            }

            // True if the cache state of any item was changed
            return new Boolean(handledCaching);
        }

        @Override
        protected void onPostExecute(Object result) {
            final Boolean changed = (Boolean)result;
            // The refresh is skipped when the task was cancelled, nothing changed, or the list
            // view is gone.
            if (isCancelled() || !changed || activity.recyclerView == null) {
                return;
            }

            // Refresh view if one or more items changed
            final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refresh the stream type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // Binds only when neither bound nor already binding. serviceBinding stays true until
            // onStop unbinds, which keeps repeated starts from binding twice.
            serviceBinding = true;
            final Intent intent = new Intent(
                    "com.LanvoTor.LaguDJButuhKasihSayang.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for broadcasts from the audio service
        if (audioServiceReceiver == null) {
            // The filter lists exactly the five actions AudioServiceReceiver checks, and the
            // receiver is registered only once per start.
            final IntentFilter filter = new IntentFilter(
                    "com.LanvoTor.LaguDJButuhKasihSayang.broadcast.STATE_CHANGED");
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

        // Listen for broadcasts from the set ringtone service
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listen for broadcasts from the playlist manager
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.LanvoTor.LaguDJButuhKasihSayang.Audio471552.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471552.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471552.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date at once. If the bind is still pending, onServiceConnected
        // repeats this when the service arrives.
        updateServiceState();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands the whole UI playlist to the service and starts at its current index, or at 0
        // without a playlist.
        if (id == R.id.play) {
            // Start playing the current play list
            if (audioService != null) {
                // Run the play action
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                // Send the current track index
                intent.putExtra(
                        "com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Run the pause action
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Move to previous item
            if (isPlayingPlaylist()) {
                // Previous and next go through the service only while it holds this playlist.
                // Otherwise only the UI playlist's current index moves and the list is redrawn,
                // with no playback.
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                // Refresh the list so the playing indicator updates
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Move to next item
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                // Refresh the list so the playing indicator updates
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                // The toggle reads the saved mode, so it flips relative to what was last stored,
                // not to the playlist object.
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Toggle repeat mode
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each
            // step.
            switch (repeatMode) {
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

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }

        // Play the track
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Create a context menu with the track info, set-ringtone, set-notification-sound,
     * set-alarm-sound and share items for the track at the given position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int adapterPosition) {
        // Each item added below uses the track index as its item id, which onContextItemSelected
        // reads back. An invalid index, or no playlist, adds nothing.
        if (playlist == null || !playlist.isValidIndex(adapterPosition)) {
            return;
        }
        final AudioItem item = playlist.getItem(adapterPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_DISPLAY_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Show the ringtone item on devices with telephony only
        if (ringtoneMenuEnabled && hasTelephony()) {
            // The ringtone entry needs both its flag and telephony, matching the check
            // startSetRingtone makes later.
            menu.add(MENU_GROUP_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handle context menu item selection. The item id is the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // An id of -1 is not a track index, so the base class handles the item.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            case MENU_GROUP_DISPLAY_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // trackInfoItem must be set before showDialog, because onPrepareDialog
                        // starts the fetch for exactly this item.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    final int trackIndex = id;
                    // Without the settings write permission, the system settings screen is
                    // requested first; otherwise the storage permission check runs. The codes 1, 2
                    // and 3 select ringtone, notification and alarm in both paths.
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    // The menu item was handled
                    return true;
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    final int trackIndex = id;
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    // The menu item was handled
                    return true;
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    final int trackIndex = id;
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    // The menu item was handled
                    return true;
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    // Share as text
                    final Intent txtIntent;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Example: an item titled Song by artist A from 2001 yields the
                            // listening_to string formatted with Song (A, 2001).
                            String text = buildTrackDescription(audioItem);
                            // Use the app name as the share text if the description is empty
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppTextHelper.getAppName(this, appNameResId));
                            }
                            txtIntent = new Intent(Intent.ACTION_SEND);
                            txtIntent.setType("text/plain");
                            txtIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            txtIntent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        txtIntent = null;
                    }
                    if (txtIntent != null) {
                        startActivity(txtIntent);
                        // The menu item was handled
                        return true;
                    }
                }
                break;

            // Play and resume fall through to the break and the final return true.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                // Play the track at id
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        // Don't start playing the track when the download is complete
                        if (!audioItem.source.isLive()) {
                            // A connected cache service takes the download directly; otherwise the
                            // cache service is started with a DOWNLOAD intent whose AUTOPLAY extra
                            // is false.
                            if (cacheService != null) {
                                cacheService.downloadWithoutAutoplay(audioItem.uri);
                            } else {
                                // Start the cache service with the download
                                intent = new Intent(
                                        "com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                return true;

            case MENU_GROUP_AUTOPLAY_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        // Start playing the track when the download is complete
                        if (!audioItem.source.isLive()) {
                            // Builds an intent that will later play this track index, carrying the
                            // playlist id, the manager's action prefix, the title when non-empty,
                            // and a PendingIntent that loads the saved playlist file.
                            final int notificationId = RequestCodes.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String title = audioItem.title;
                            final Intent playIntent = new Intent(
                                    "com.LanvoTor.LaguDJButuhKasihSayang.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYLIST_MANAGER_PREFIX", Audio471552_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TITLE", title);
                            }
                            // Add a PlaylistManager load action to the intent
                            final Intent loadIntent = Audio471552_PlaylistManager.createLoadIntent(this, "Audio471552_playlist.json");
                            // Each PendingIntent gets its own code from RequestCodes.next, so the
                            // pending intents made for different downloads are not matched with
                            // one another and reused. A null result shows the service error toast
                            // instead of downloading.
                            final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            final PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent(
                                            "com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY", true);
                                    intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                }
                return true;

            case MENU_GROUP_REMOVE_FROM_CACHE:
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            case MENU_GROUP_DELETE_FROM_CACHE:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Start the cache service with the delete
                            intent = new Intent(
                                    "com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only on the current track of this playlist while the service
                // holds it; both return true either way.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                // Nothing to do
                return true;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                // Nothing to do
                return true;

            case MENU_GROUP_RESET:
                boolean handledCaching = false;
                // Reset rewinds the player only for the current track of the playlist the service
                // holds; otherwise just the cached progress is zeroed. The list is redrawn only
                // when something changed.
                if (audioService != null && playlist != null) {
                    // If the current playlist is playing, rewind the player as well
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }
                        handledCaching = true;
                    }
                    // Otherwise reset the cache entry only
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(id), 0);
                        handledCaching = true;
                    }
                    if (handledCaching) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                // Nothing to do
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached after a break: the ringtone, notification, alarm and share groups when disabled
        // or when sharing failed, and the play and resume groups.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            // Always show the share item on the action bar
            final MenuItem share = menu.findItem(R.id.share);
            // With sharing enabled, the share item always shows on the action bar with its icon;
            // otherwise it is removed from the menu.
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share item from the menu
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. Grabbing it here lets an
        // animation deferred by startRefreshAnimation begin now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the current shuffle and repeat modes in the options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the shuffle submenu entry that matches the saved mode each time the menu opens; a
        // missing item or submenu is skipped.
        SubMenu subMenu = item != null ? item.getSubMenu() : null;
        item = subMenu != null
                ? subMenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL
                                    ? R.id.shuffle_mode_off
                                    : R.id.shuffle_mode_on)
                : null;
        if (item != null) {
            item.setChecked(true);
        }

        // Set repeat mode
        item = menu.findItem(R.id.repeat_mode);
        subMenu = item != null ? item.getSubMenu() : null;
        if (subMenu != null) {
            // The repeat submenu entry defaults to off, and single or all is chosen from the saved
            // mode.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            int id = R.id.repeat_mode_off;
            switch (repeatMode) {
            case ONE_TRACK:
                id = R.id.repeat_mode_single;
                break;
            case ALL_TRACKS:
                id = R.id.repeat_mode_all;
                break;
            case OFF:
            default:
                break;
            }
            item = subMenu.findItem(id);
            if (item != null) {
                item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed = true;
        final int itemId = item.getItemId();
        // Refresh saves the list position before expanding, so the rebuilt list can scroll back to
        // the same row.
        if (itemId == R.id.refresh) {
            // Save playback position to preferences
            savePlaybackPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.shuffle_mode_off) {
            // Turn shuffle off
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            // The shuffle items set the mode but leave isConsumed false, so
            // super.onOptionsItemSelected also receives them.
            isConsumed = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            // Switch to shuffle mode
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            isConsumed = false;
        } else if (itemId == R.id.repeat_mode_single) {
            // The repeat choices need a playlist; without one they fall through to the base class
            // and change nothing here.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                isConsumed = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                isConsumed = false;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                isConsumed = false;
            }
        } else if (itemId == R.id.share) {
            // Share as text
            String text = "";
            // The share text prefers the service's current title, unless it is no_track, plus the
            // uri of a web item. Next comes the UI playlist's current item, and then the app name.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getCurrentTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isWebUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildTrackDescription(playlist.getCurrentItem());
            }
            // Use the app name as the share text if there is no other text
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppTextHelper.getAppName(this, appNameResId));
            }
            final Intent txtIntent = new Intent(Intent.ACTION_SEND);
            txtIntent.setType("text/plain");
            txtIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(txtIntent);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else {
            isConsumed = false;
        }
        // Unhandled items, and those explicitly left unconsumed, go to the base class.
        return isConsumed ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Method <code>onActivityResult</code> is called when the write settings screen returns.
     *
     * @param requestCode an <code>int</code> value
     * @param resultCode an <code>int</code> value
     * @param intent an <code>Intent</code> value
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // The result code is ignored; the current setting is checked directly. The pending
            // request is retried when writing is now allowed, and dropped when it is not.
            case 50:
                // If user turned on the system setting to set ringtones, run setRingtoneOrRequestPermission
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneOrRequestPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                // An empty or denied result starts nothing. Every case then falls to the clearing
                // at the end.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear pending data
        pendingRequestCode = -1;
        // The pending data is cleared after every result, including codes this activity does not
        // handle.
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on restart: EXPANDED status expands again, SAVED
        // reloads with the 24-hour age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();

            // Expand or reload the playlist depending on its saved status
            final PlaylistStatus playlistStatus = Audio471552_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag marks that an instance is being retained across a configuration change; onPause
        // resets it to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is saved only while a fetch is pending, and onCreate reads it back under the
        // same key.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStatsUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog shows. Otherwise
        // the key is not written, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load the ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Service connection
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; serviceBound marks the live
            // connection until onStop or a disconnect clears it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are synced before the playlist exchange below, so they reflect whatever
            // the service was already doing.
            updateServiceState();

            // Blink the time if the player is paused
            if (audioService != null
                    && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Share the playlist with the service
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that isSameAs this one, its
                // instance is adopted so both sides share one object; a different playlist is left
                // untouched. An empty or missing service playlist receives ours.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        // Disable auto-play
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    // Reset the start position
                    audioService.startPosition = 0;
                    // Disable auto-play
                    audioService.setAutoStart(false);
                }

                // Play track if requested
                if (autoPlayTrack >= 0) {
                    // A pending autoplay track or refresh runs now that the service exists, and
                    // both are then cleared, so updatePlaylistView will not repeat them.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    // Done refreshing playlist
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    // Done refreshing playlist
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared. audioService keeps its last reference, and
            // serviceBinding stays set, so onStop still unbinds.
            serviceBound = false;
        }
    };

    // Cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is taken from the same binder type, and cacheServiceBound marks
            // the connection.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Sets audio_cache.dat as the current cache file, then calls loadAndMerge with this
            // activity's own cache file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio471552_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnect both the bound flag and the cache loader are cleared, while
            // cacheService keeps its last reference.
            cacheServiceBound = false;

            cacheLoader = null;
        }
    };

}
