/*
 * Runs a music screen that lists one playlist's tracks and controls their playback. The playlist
 * is built either directly from resource arrays or through a separate playlist manager service
 * that loads, expands and saves it. Playback is delegated to a bound AudioService, and the screen
 * follows it through local broadcasts about state, position, title and errors. Shuffle and repeat
 * choices live in shared preferences and are pushed to both the screen's list and the service's
 * list. Row menus can set a track as ringtone, notification or alarm after permission checks,
 * share it, or show its metadata. onStart binds the service and registers the receivers, and
 * onStop undoes both, so the service and UI only talk while the screen is visible.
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
 * Music activity.
 */
public class Audio471551 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Background pass that reconciles each playlist row's cache entry with the files on disk and
     * with what the audio service is playing. It returns a Boolean telling onPostExecute whether
     * any entry changed, so the list is redrawn only when needed. The loops check isCancelled
     * between rows, and cancelling the task, as onStop does, ends the pass early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The enclosing activity, captured by the constructor. The background thread reads its
         * playlist, cacheService, audioService and recyclerView fields directly.
         */
        Audio471551 activity;

        @Override
        protected final Object doInBackground(Object params[])
        {
            Boolean result;
            // Without both a playlist and a bound cache service there is nothing to reconcile, so
            // the result is false and onPostExecute leaves the list alone.
            if (activity.playlist == null || activity.cacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
                result = new Boolean(false);
            } else
            {
                // Both settings are read once per pass, so every row in the pass is judged against
                // the same values.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();
                boolean cacheModified = false;
                // With a bound audio service the loop also mirrors the service's playing,
                // streaming or paused state onto the current row. Without one, only the file
                // checks in the loop further down run.
                if (activity.audioService != null)
                {
                    // When the service plays a different list, currentItem is the placeholder from
                    // AudioItem.empty(), and the current-track step below also requires
                    // playingCurrentList, so no row gets a playback state.
                    boolean playingCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    int trackCount;
                    if (playingCurrentList)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    } else
                    {
                        currentItem = AudioItem.empty();
                    }
                    trackCount = activity.playlist.size();
                    int i = 0;
                    // isCancelled is checked before each row. A cancelled pass still returns what
                    // it found so far, but AsyncTask then calls onCancelled instead of
                    // onPostExecute, so no redraw happens.
                    for (; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item;
                        String audioUrl;
                        boolean isCurrentTrack;

                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            audioUrl = item.uri;
                            isCurrentTrack = item.isSameTrack(currentItem);

                            // Only rows that already have a cache entry are reconciled. Rows
                            // without one go straight to the current-track step.
                            if (activity.cacheService.hasEntry(audioUrl))
                            {
                                CacheItem cache = activity.cacheService.getCacheItem(audioUrl);
                                // An entry already marked updated loses the mark when caching is
                                // off or its file is gone. A DOWNLOADED entry not yet marked is
                                // marked when its file exists, and otherwise drops back to NONE.
                                // Example: a DOWNLOADED entry whose file was deleted becomes NONE
                                // and cacheModified becomes true.
                                if (cache.updated)
                                {
                                    if (!cacheEnabled || !validateTrackInCache(cache))
                                    {
                                        activity.cacheService.setUpdated(audioUrl, false);
                                        cacheModified = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (!cacheEnabled || !validateTrackInCache(cache))
                                    {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    } else
                                    {
                                        activity.cacheService.setUpdated(audioUrl, true);
                                    }
                                    cacheModified = true;
                                }
                                // With auto-download on, a QUEUED entry starts a download without
                                // autoplay unless the item is not downloadable or is live.
                                // Otherwise a row shown as PLAYING or STREAMING that is not the
                                // service's current track is set to STOPPED.
                                CacheItem.CacheState state = cache.state;
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLive())
                                    {
                                        activity.cacheService.downloadWithoutAutoplay(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingCurrentList || !isCurrentTrack))
                                {
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    cacheModified = true;
                                }
                            }
                            // The service's current row copies its state: playing and streaming
                            // gives STREAMING, playing alone gives PLAYING, and paused gives
                            // PAUSED. Any other service state skips the row through continue, so
                            // cacheModified is not set for it. In this for loop, continue still
                            // advances i.
                            if (playingCurrentList && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                    } else
                                    {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                } else
                                {
                                    continue;
                                }
                                cacheModified = true;
                            }
                        }
                    }

                } else
                {
                    // Same file checks as the loop above, without any playback states, because no
                    // audio service is bound. The index is advanced at the bottom of the body, so
                    // every path through it moves to the next row.
                    int trackCount = activity.playlist.size();
                    int index = 0;
                    while (index < trackCount && !isCancelled())
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.hasEntry(url))
                            {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // The checks match the first loop: an updated entry keeps its mark
                                // only while caching is on and its file exists, and a DOWNLOADED
                                // entry is marked updated or reset to NONE by the same test.
                                if (cacheItem.updated)
                                {
                                    if (cacheEnabled)
                                    {
                                        boolean fileExists = false;
                                        if (validateTrackInCache(cacheItem))
                                        {
                                            fileExists = true;
                                        }
                                        if (!fileExists)
                                        {
                                            activity.cacheService.setUpdated(url, false);
                                            cacheModified = true;
                                        }
                                    } else
                                    {
                                        activity.cacheService.setUpdated(url, false);
                                        cacheModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled)
                                    {
                                        boolean fileExists = false;
                                        if (validateTrackInCache(cacheItem))
                                        {
                                            fileExists = true;
                                        }
                                        if (fileExists)
                                        {
                                            activity.cacheService.setUpdated(url, true);
                                        } else
                                        {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                    } else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheModified = true;
                                }
                            }
                        }
                        index++;
                    }
                }
                // cacheModified stays false unless some branch above changed an entry.
                result = new Boolean(cacheModified);
            }
            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws every row only when the pass finished, something changed and the list view
         * exists. A null adapter is skipped.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // True when the cached file of the item exists on disk.
        private boolean validateTrackInCache(CacheItem cache)
        {
            boolean validated;
            validated = false;
            // A null or empty fileName counts as not cached without touching the disk. The full
            // path comes from cacheService.getCachedPath.
            if (activity.cacheService != null && cache.fileName != null && cache.fileName.length() > 0)
            {
                boolean hasFile = false;

                if (new File(activity.cacheService.getCachedPath(cache.fileName)).exists())
                {
                    hasFile = true;
                }

                if (hasFile)
                {
                    validated = true;
                }
            }

            return validated;
        }

        /**
         * Binds the task to the activity instance that creates it.
         */
        CacheSyncTask()
        {
            activity = Audio471551.this;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the five audio service actions. Every broadcast is ignored unless
     * isPlayingPlaylist holds, so events about another screen's list never change this screen's
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            action = intent.getAction();

            if (isPlayingPlaylist())
            {
                AudioService.PlaybackState state;
                // The state travels as its enum name in a string extra. valueOf throws
                // NullPointerException when the extra is missing and IllegalArgumentException for
                // an unknown name.
                if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.STATE_CHANGED".equals(action))
                {
                    state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.STATE"));
                    intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);

                    switch ( state )
                    {
                    // Preparing shows the new title and the pause button, stops any blinking, and
                    // rewinds the seek bar and clock to 0 and "0:00".
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // refreshPlaybackUi reloads the duration, position and title and starts the
                    // one-second progress ticker while playing.
                    case Playing:
                        {
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            resetBlink();
                            break;
                        }
                    // While paused, the blinker makes the current-time text blink until resetBlink
                    // or another state stops it.
                    case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                        break;
                    // onStop sets seekBar to null, so it is looked up again here. The title is
                    // cleared to "" unless it already shows the no_track text.
                    case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            resetBlink();
                            if (statusText != null && !statusText.equals(getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                    }

                    // After any state change all rows are redrawn, so the row marking moves with
                    // the playing track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position is in the same unit as the seek bar maximum, which
                    // refreshPlaybackUi sets from getDuration, and the same value is formatted for
                    // the clock.
                    if (seekBar != null)
                    {
                        int pos = intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else
                {
                    // Null or empty text shows no_track. While the service is stopped, any other
                    // text is replaced with "" unless no_track is already on screen. Example: text
                    // "Song", service Stopped, title "Old" gives an empty title.
                    if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                        String text = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.NOW_PLAYING_TEXT");
                        if (text == null || text.length() == 0)
                        {
                            text = getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.no_track);
                        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.no_track)))
                            {
                                text = "";
                            }
                        }

                        setTrackTitle(text);
                    } else
                    {
                        // TRACK_CHANGED takes no action. An ERROR broadcast puts its message in
                        // the title line when the message is present.
                        if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.TRACK_CHANGED".equals(action))
                        {
                        } else
                        if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.ERROR".equals(action))
                        {
                            String text = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.ERROR_MESSAGE");
                            if (text != null)
                            {
                                setTrackTitle(text);
                            }
                        }
                    }
                }
            }
        }

        public AudioServiceReceiver()
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.ERROR".equals(action);
            }
        }

        public SetRingtoneReceiver()
        {
        }
    }

    /**
     * Handles the replies of the playlist manager service to LOAD and EXPAND requests. The new
     * list is read through Audio471551_PlaylistManager.getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist newList;
            String action;

            action = intent.getAction();
            boolean isCurrentList;
            Playlist.RepeatMode newRepeat;
            Playlist.PlaylistMode newMode;

            if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced. It is true when the service has no list or
                // is playing the old one, so only in those cases is the service moved to the new
                // list. A null service gives false.
                isCurrentList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Repeat and shuffle come from preferences, not from the loaded list, so the
                // user's last choice overrides whatever the stored list carried.
                newRepeat = getRepeatMode();
                newMode = getShuffleMode();
                // A null list leaves the screen unchanged, but the handler still returns at the
                // end of this branch.
                newList = Audio471551_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = newRepeat;
                    playlist.playlistMode = newMode;
                    // transferPlaylist runs before the adapter refresh so the service keeps its
                    // current track index in the new list before the rows are drawn.
                    transferPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saves the loaded list back through the manager. Its PLAYLIST_SAVED reply
                    // needs no handling here.
                    savePlaylist();
                    if (isCurrentList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Reloads the controls for the new list, then restarts the blinking when the
                    // service is paused on it.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            // When the manager reports that nothing was loaded, the list is built by expansion
            // instead. Its result comes back as PLAYLIST_EXPANDED.
            if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            // Same update as PLAYLIST_LOADED, except that nothing is saved here, because
            // expandPlaylist asked the manager to save after expanding. The refresh spinner stops
            // even when no list arrived.
            if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                isCurrentList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                newRepeat = getRepeatMode();
                newMode = getShuffleMode();
                newList = Audio471551_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = newRepeat;
                    playlist.playlistMode = newMode;
                    transferPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrentList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR reaches this branch; PLAYLIST_SAVED falls through with no action.
            if (!"com.LanvoTor.LaguDJButuhKasihSayang.Audio471551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.LanvoTor.LaguDJButuhKasihSayang.Audio471551.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status))
                    {
                    // Saving and loading errors change nothing on screen. An expanding error stops
                    // the refresh spinner started by expandPlaylist.
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;

                    default:
                        return;
                    }
                }
            }
        }

        public PlaylistManagerReceiver()
        {
        }
    }


    private static boolean enabledFlag = true;
    /**
     * Shared by every instance of the activity and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved. onCreate looks it up once through AppTextHelper.
     */
    int appNameResId;
    /**
     * Last text passed to setTrackTitle. It is saved in instance state, and several handlers
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Set when the service connects and set to null in onDestroy. Most callers check it for null
     * first.
     */
    private AudioService audioService;
    /**
     * Volatile, so a value written on one thread is seen by others. isNewUrl compares against it,
     * and it is saved and restored with the instance state.
     */
    volatile String lastBadStatsUrl;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private CacheLoader cacheLoader;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and refreshAdapter can act first plays it and resets it.
     */
    private int autoPlayTrack;
    private boolean autoPlayPending;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the list comes from the playlist manager, which loads, expands and saves it. False
     * when onCreate builds it directly from resources.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Keeps the refresh menu item. It is set only for expandable lists and is saved across
     * recreation.
     */
    private boolean needRefresh;
    /**
     * Remembers that the refresh spinner was requested before the menu existed, so
     * onCreateOptionsMenu can start it.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    private int primaryColor;
    private int secondaryColor;
    private PlayerType playerType;
    private TextView blinkView;
    private TextView titleView;
    private TextView totalTimeView;
    private final Handler handler = new Handler();
    /**
     * Together with pendingPosition, records which sound operation (1, 2 or 3) and which row wait
     * on a permission answer. -1 in both means nothing is pending.
     */
    private int permissionRequestCode;
    private int pendingPosition;
    private Toast toast;
    private SeekBar seekBar;
    private boolean blinkState;
    private boolean alarmMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean ringtoneMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareItemVisible;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, which avoids a second bind while the first
     * is in flight, and onStop unbinds only when a bind was requested.
     */
    private boolean serviceBound;

    private boolean bindRequested;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The binder carries a reference to the service; get() on it yields the instance. The
            // UI is refreshed at once so the controls match whatever the service is doing.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // If the service holds no list or an empty one, it receives this screen's list without
            // auto-start. If it already plays the same list, the screen adopts the service's
            // object so both share one index and state, and the adapter is pointed at it. A
            // different non-empty list is left playing.
            if (playlist != null && audioService != null)
            {
                Playlist sourcePlaylist = audioService.getPlaylist();

                if (sourcePlaylist == null || sourcePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                } else
                if (playlist.isSameAs(sourcePlaylist))
                {
                    playlist = sourcePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(sourcePlaylist);
                    }
                }
                // A pending autoplay is carried out only after the lists have been matched up, so
                // the track plays from this screen's list. An explicit track wins over
                // autoPlayPending, which plays row 0. Both are skipped when playlist is null.
                if (audioService != null)
                {
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag changes; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // Every connection sets audio_cache.dat as the current file and then merges in
            // Audio471551_cache.dat, in that order.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio471551_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // cacheService keeps its last reference; only the bound flag and cacheLoader are
            // reset.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Toggles the current-time text between VISIBLE and INVISIBLE each time it runs, so
     * the clock blinks while playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {

        @Override
        public final void run()
        {
            // blinkView is found lazily by setCurrentTime, so until then each run does nothing.
            // blinkState starts false, so the first run hides the text, the second shows it, and
            // so on.
            if (blinkView != null)
            {
                int visibility;
                if (blinkState)
                {
                    visibility = View.VISIBLE;
                } else
                {
                    visibility = View.INVISIBLE;
                }
                blinkView.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }

    });

    /**
     * Updates the seek bar and clock from the service, then reposts itself after 1000 ms while the
     * service is playing. The loop ends once playback stops, or once the service or seekBar is
     * null; onStop sets seekBar to null. A position of -1 shows "0:00" on the clock.
     */
    private Runnable progressTicker = new Runnable()
    {

        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressTicker, 1000L);
                    return;
                }
            }
        }

    }
;

    /**
     * Whether the track info dialog is open. It is saved in the instance state and cleared by the
     * dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * View inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Text of the track info dialog. It is kept in fields and saved in the instance state so the
     * dialog can be filled again after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item and task of a running metadata fetch for dialog 3. showTrackInfo and the progress
     * dialog's cancel clear them, and pendingItem is saved so a fetch can resume after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;


    protected RecyclerView recyclerView;

    private boolean retainedInstance;

    /**
     * -1 marks unset values: app name resource, permission operation, pending row, rotation and
     * autoplay track. Both colours start at the same constant until applyThemeColors replaces
     * them.
     */
    public Audio471551()
    {
        appNameResId = -1;
        permissionRequestCode = -1;
        pendingPosition = -1;
        playerType = PlayerType.STREAM;

        toast = null;
        primaryColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareItemVisible = true;
        blinkState = false;
        rotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Builds the share text "title (artist, album, year)". Missing parts are left out along with
     * their comma. For example, title "A", album "B", year "2" gives "A (B, 2)". Remote items get
     * their URL appended, and an item with no title uses its URL alone. The result is wrapped in
     * the listening_to string, or is empty when there is no text.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null)
                {
                    if (artist.length() > 0)
                    {
                        hasArtist = true;
                    }
                }
                if (album != null)
                {
                    if (album.length() > 0)
                    {
                        hasAlbum = true;
                    }
                }
                if (year != null)
                {
                    if (year.length() > 0)
                    {
                        hasYear = true;
                    }
                }
                text = title;
                // Parentheses appear only when at least one part exists, in artist, album, year
                // order. Example: title "T", artist "X", year "2", no album gives "T (X, 2)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    text = title + " (";
                    if (hasArtist)
                    {
                        text = text + artist;
                        if (hasAlbum)
                        {
                            text = text + ", " + album;
                        }
                        if (hasYear)
                        {
                            text = text + ", " + year;
                        }
                    } else
                    if (hasAlbum)
                    {
                        text = text + album;
                        if (hasYear)
                        {
                            text = text + ", " + year;
                        }
                    } else
                    if (hasYear)
                    {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.isWebUrl())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else
            if (item.uri != null && item.uri.length() > 0)
            {
                text = item.uri;
            }
        }
        // An empty result is returned unwrapped, so callers can detect it and share the app name
        // instead.
        return text.length() > 0 ? getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.listening_to, text) : text;
    }


    /**
     * Checks the storage write permission before setting a sound. operation 1, 2 or 3 picks
     * ringtone, notification or alarm, which map to sound types 1, 2 and 4. position is the
     * track index. The pending pair is kept so the permission callbacks can finish the job.
     */
    private void saveWithPermission(int operation, int position)
    {
        permissionRequestCode = operation;
        pendingPosition = position;
        // A missing storage permission is requested, and the callbacks finish the job from the
        // pending pair. A granted permission sets the sound at once.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When the system suggests showing a rationale, the user confirms first. Only the
            // positive button goes on to request the permission; the negative one, any other
            // button, or cancelling clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String message = getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        default:
                            permissionRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio471551.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, permissionRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }

                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingPosition = -1;
                    }

                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else
            {
                // Without a rationale the permission is requested directly. The operation doubles
                // as the request code, which onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, operation);
            }
            // Returning here keeps the pending pair for the dialog or the permission callback.
            return;
        }

        // Operations other than 1, 2 and 3 set nothing, and the pair is cleared either way.
        switch (operation)
        {
        case 1:
            setAsSound(position, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAsSound(position, RingtoneManager.TYPE_ALARM);
            break;
        }
        permissionRequestCode = -1;
        pendingPosition = -1;
    }


    /**
     * Asks the playlist manager service to load Audio471551_playlist.json, passing maxAgeMillis as
     * its MAX_AGE_MILLISECS extra. The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.Audio471551.PlaylistManager.action.LOAD", null, this, Audio471551_PlaylistManager.class);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", "Audio471551_playlist.json");
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields and opens dialog 2. The work is posted to handler, which was
     * created with the activity and runs on its thread, so callers on other threads reach the UI
     * safely. The pending fetch is cleared first, so the progress dialog's cancel no longer acts
     * on it.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {

                @Override
                public final void run()
                {
                    String shoutcast;
                    String status;
                    // Closes the progress dialog 3 before the info dialog opens.
                    removeDialog(3);
                    // The stream block is shown only when info is non-null and is not the
                    // ShoutcastInfo.empty() object, compared by reference. A song title is added
                    // after a blank line. Example: item "Radio", song "Tune" gives "Radio", a
                    // blank line, then "Tune".
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else
                        {
                            trackInfoTitle = item.title;
                        }
                        // The status line is online_status or offline_status depending on whether
                        // online is non-zero. Listener, peak, maximum and bitrate lines follow,
                        // each on its own line.
                        status = getString(info.online != 0 ? com.LanvoTor.LaguDJButuhKasihSayang.R.string.metadata_status_online : com.LanvoTor.LaguDJButuhKasihSayang.R.string.metadata_status_offline);
                        shoutcast = status + newline + getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)
                        }) + newline + getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(info.peakListeners)
                        }) + newline + getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(info.maxListeners)
                        }) + newline + getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(info.bitrate)
                        });
                    } else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // and shows only the title, stream block and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }

            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor. SEQUENTIAL and any other
     * mode set the shuffle drawable with secondaryColor. A missing button is ignored.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            switch (mode)
            {
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(com.LanvoTor.LaguDJButuhKasihSayang.R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(com.LanvoTor.LaguDJButuhKasihSayang.R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }


    /**
     * Applies the mode to the screen's list and to the service's list, then updates the icon,
     * stores the mode name under PLAYLIST_MODE, and shows message when it is not empty. The
     * options menu passes null, so it changes the mode silently.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist sourcePlaylist = null;
        if (audioService != null)
        {
            sourcePlaylist = audioService.getPlaylist();
        }
        if (sourcePlaylist != null)
        {
            sourcePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                // When the service plays a list that matches this screen's list, that list is not
                // shuffled here. A list that does not match, or any list when playlist is null, is
                // shuffled by the service list's own call.
                boolean newList = true;
                if(playlist != null) {
                	newList = !sourcePlaylist.matchesPlaylist(playlist);
                }
                if (newList)
                {
                    sourcePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value right away.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }


    /**
     * ONE_TRACK and ALL_TRACKS tint the icon with primaryColor, using the repeat-one and repeat
     * drawables. OFF and any other mode show the repeat drawable with secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView)findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.indicator_repeat);

        if (repeatIcon != null)
        {
            switch (mode)
            {
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(com.LanvoTor.LaguDJButuhKasihSayang.R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(com.LanvoTor.LaguDJButuhKasihSayang.R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(com.LanvoTor.LaguDJButuhKasihSayang.R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(com.LanvoTor.LaguDJButuhKasihSayang.R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, com.LanvoTor.LaguDJButuhKasihSayang.R.attr.colorPrimary));
                repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }


    /**
     * Sets the mode on the service and the screen's list, updates the icon, and stores the name
     * under REPEAT_MODE, which getRepeatMode reads back. A non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message)
    {
        if (audioService != null)
        {
        	audioService.setRepeatMode(repeat);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and tells them apart by the button id.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The argument is forced to false unless the service plays this screen's list, so a list
     * playing elsewhere shows the play button here. Exactly one of play and pause is visible; both
     * views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (!isPlaying || !isPlayingPlaylist())
        {
            isPlaying = false;
        } else
        {
            isPlaying = true;
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.play);
        }
        if (playButton != null)
        {
        	if (isPlaying)
            {
        		playButton.setVisibility(View.GONE);
            } else
            {
            	playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.pause);
        }
        if (pauseButton != null)
        {
        	if (isPlaying)
            {
        		pauseButton.setVisibility(View.VISIBLE);
            } else
            {
            	pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null url. Otherwise true when the url differs from lastBadStatsUrl.
     * onPrepareDialog uses this to choose between a fresh fetch and showing info at once.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastBadStatsUrl);
    }

    // Copies changes of the given list into the list the audio service is playing.
    private void transferPlaylist(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                // When the service's list equals the screen's current list, no index work is
                // needed and only the playback state is copied. A service list that differs and is
                // not the same list as newList stops here, with the service left untouched.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newList))
                    {
                        return;
                    }
                    // Keeps the service's index when it still points at the service's current
                    // item. Otherwise the item is searched in newList, first as an item and then
                    // by uri. Example: the service says index 3, but its current track is at 5 in
                    // newList, so the index becomes 5.
                    int trackNumber = servicePlaylist.getCurrentIndex();
                    if (trackNumber == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackNumber), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            trackNumber = newList.indexOf(currentTrack);
                            if (trackNumber == -1)
                            {
                                trackNumber = newList.indexOfUri(currentTrack.uri);
                            }
                        } else
                        {
                            trackNumber = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newList's own index unchanged.
                    if (newList.isValidIndex(trackNumber))
                    {
                        newList.setCurrentIndex(trackNumber);
                    }
                }
                newList.playbackState = audioService.getState();
            }
            // Also reached when the service has no list yet. The service then takes newList and
            // starts from position 0.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Explains the write-settings need in a dialog. OK opens the system screen for this package
     * with request code 50, and onActivityResult resumes the pending operation. Cancel, any other
     * button, or dismissing clears the pair.
     */
    private void requestWriteSettings(int operation, int position)
    {
        permissionRequestCode = operation;
        pendingPosition = position;
        String message = getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                default:
                    permissionRequestCode = -1;
                    pendingPosition = -1;
                    return;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.LanvoTor.LaguDJButuhKasihSayang"));
                    startActivityForResult(intent, 50);
                    return;

                case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestCode = -1;
                    break;
                }
                pendingPosition = -1;
            }

        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {

            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingPosition = -1;
            }

        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * One Toast instance is created lazily and reused; each call replaces its text and shows it
     * again. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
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
     * -1 takes the primary text colour of the theme's toolbar_theme. If that attribute is missing,
     * primaryColor keeps its previous value. Any other value is used as given.
     */
    private void applyThemeColors(int toolbarColor) {

        //Get color from current theme
        if (toolbarColor == -1) {
        	//Use the light color of current theme
		    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
	        if (toolbarTheme != 0)
	        {
	        	primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
	        }
		} else {
			//Use toolbar color
			primaryColor = toolbarColor;
		}
        // The secondary colour equals the primary one unless toolbar_theme provides a secondary
        // text colour, which is derived with primaryColor as its base.
        secondaryColor = primaryColor;

        //Get color from current theme
	    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
        	secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Transport buttons, title and times use primaryColor. The shuffle and repeat indicators
        // use secondaryColor until updateShuffleIcon or updateRepeatIcon tints them again for the
        // active mode.
        ImageView ivPlay = (ImageView)findViewById(R.id.play);
        if (ivPlay != null)
        {
            ivPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivPause = (ImageView)findViewById(R.id.pause);
        if (ivPause != null)
        {
            ivPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvTrackTitle = (TextView)findViewById(R.id.track_title);
        if (tvTrackTitle != null)
        {
        	tvTrackTitle.setTextColor(primaryColor);
        }

        TextView tvTrackTime = (TextView)findViewById(R.id.time_current);
        if (tvTrackTime != null)
        {
        	tvTrackTime.setTextColor(primaryColor);
        }

        ImageView ivPrev = (ImageView)findViewById(R.id.prev);
        if (ivPrev != null)
        {
            ivPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivNext = (ImageView)findViewById(R.id.next);
        if (ivNext != null)
        {
            ivNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivShuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (ivShuffleIndicator != null)
        {
        	ivShuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivRepeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (ivRepeatIndicator != null)
        {
        	ivRepeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvTotalTime = (TextView)findViewById(R.id.time_total);
        if (tvTotalTime != null)
        {
        	tvTotalTime.setTextColor(primaryColor);
        }
    }


    /**
     * Checks in order: external storage mounted, a playlist, a valid row, a non-live source, and
     * phone support when a ringtone is asked for. Each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the sound type; its reply arrives
     * at SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type)
    {
    	String sdCardState = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {

	        if (playlist != null)
	        {
	            AudioItem selected = null;
	            if (playlist.isValidIndex(index))
	            {
	                selected = playlist.getItem(index);
	            }
	            if (selected != null)
	            {
	            	if (selected.source.isLive()) {
	            		Toast.makeText(this, getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            		} else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                        	Toast.makeText(this, com.LanvoTor.LaguDJButuhKasihSayang.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.AUDIO_ITEM", selected);
                            serviceIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
            		}
	            } else
	            {
	            	Toast.makeText(this, com.LanvoTor.LaguDJButuhKasihSayang.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
	        } else
	        {
	        	Toast.makeText(this, com.LanvoTor.LaguDJButuhKasihSayang.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
    	} else
        {
        	Toast.makeText(this, getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The total-time view is looked up once and then cached.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the row position;
     * onContextItemSelected reads both back. Track info appears only for an existing item, and the
     * ringtone entry only when the device has telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, com.LanvoTor.LaguDJButuhKasihSayang.R.string.audio_context_menu_track_info);
        } else
        {
            menu.setHeaderTitle(com.LanvoTor.LaguDJButuhKasihSayang.R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasPhoneService())
        {
            menu.add(1, position, 0, com.LanvoTor.LaguDJButuhKasihSayang.R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            menu.add(2, position, 0, com.LanvoTor.LaguDJButuhKasihSayang.R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            menu.add(3, position, 0, com.LanvoTor.LaguDJButuhKasihSayang.R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
            menu.add(4, position, 0, com.LanvoTor.LaguDJButuhKasihSayang.R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.Audio471551_activity_title);
    }


    	@Override
    	protected boolean getHandleCustomWindowColor()
    	{
    		return false;
    	}


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

	/**
	 * Returns names of concrete activity classes that serve as parents
	 * from the user's point of view.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

	@Override
	protected boolean isParentReachable() {
		// Uses the static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestWriteSettings starts the settings screen with. When
        // writing is now allowed and an operation is pending, saveWithPermission continues it, and
        // that call may still ask for storage permission. Otherwise the pair is cleared.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingPosition != -1)
                {
                    saveWithPermission(permissionRequestCode, pendingPosition);
                }
            } else
            {
                permissionRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        int id = v.getId();
        // Play hands this screen's list to the service and sends the play action with the list's
        // current index, or 0 without a list. PLAYER_TYPE is always 0 here.
        if (id == com.LanvoTor.LaguDJButuhKasihSayang.R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				int trackIndex = 0;
	            if (playlist != null) {
	            	trackIndex = playlist.getCurrentIndex();
	            }
				intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX", trackIndex);
	            intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if (id == com.LanvoTor.LaguDJButuhKasihSayang.R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else
        if (id == com.LanvoTor.LaguDJButuhKasihSayang.R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else
        if (id == com.LanvoTor.LaguDJButuhKasihSayang.R.id.prev)
        {
            // When the service plays this list, prev and next go to the service. Otherwise only
            // the local index moves and the rows are redrawn, so the selection changes without
            // starting playback.
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, com.LanvoTor.LaguDJButuhKasihSayang.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else
	        if (id == com.LanvoTor.LaguDJButuhKasihSayang.R.id.next)
	        {
	            if (isPlayingPlaylist())
	            {
	                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	                startService(intent);
	            } else
	            {
	                if (playlist != null)
	                {
	                    playlist.advance(Playlist.AdvanceReason.MANUAL);
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null)
	                    {
	                        adapter.notifyDataSetChanged();
	                    }
	                } else
	                {
	                    Toast.makeText(this, com.LanvoTor.LaguDJButuhKasihSayang.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }
	            }
	        } else
		        if (id == com.LanvoTor.LaguDJButuhKasihSayang.R.id.indicator_shuffle)
		        {
                    // SEQUENTIAL turns shuffle on. Any other mode turns it off. Each change is
                    // confirmed by a toast.
                    Playlist.PlaylistMode mode = getShuffleMode();
                    if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.audio_shuffle_is_on));
                    } else
                    {
                        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.audio_shuffle_is_off));
                    }
		        } else
			        if (id == com.LanvoTor.LaguDJButuhKasihSayang.R.id.indicator_repeat)
			        {
                        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each
                        // step with a toast. Other values do nothing.
                        Playlist.RepeatMode mode = getRepeatMode();
                        switch (mode)
                        {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                            getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.repeat_is_off));
                            break;

                        default:
                            break;
                        }
	        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items with id -1 carry no row and go to the superclass.
        if (item.getItemId() == -1)
        {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId())
        {
        // Groups 1 to 3 set a sound. Below API 23 canWriteSettings is always true, so the flow
        // goes straight to the storage check. Otherwise the settings dialog comes first, and
        // onActivityResult resumes the operation.
        case 1:
            if (ringtoneMenuEnabled)
            {
                if (canWriteSettings())
                {
                    saveWithPermission(1, item.getItemId());
                } else
                {
                	requestWriteSettings(1, item.getItemId());
                }
            }
            break;

        case 2:
            if (notificationMenuEnabled)
            {
                if (canWriteSettings())
                {
                    saveWithPermission(2, item.getItemId());
                } else
                {
                    requestWriteSettings(2, item.getItemId());
                }
            }
            break;

        case 3:
            if (alarmMenuEnabled)
            {
                if (canWriteSettings())
                {
                    saveWithPermission(3, item.getItemId());
                } else
                {
                    requestWriteSettings(3, item.getItemId());
                }
            }
            break;

        // Shares the row through an ACTION_SEND text intent. A missing list or item shows a toast,
        // and break skips the intent.
        case 4:
            if (shareMenuEnabled){
                AudioItem selected = null;
                int position = item.getItemId();
                String shareMessage;

                if (playlist != null)
                {
                	selected = playlist.getItem(position);

                	if (selected != null)
                    {
                        shareMessage = describeTrack(selected);
                        // describeTrack gives no text for an item with neither title nor URL; the
                        // app name is shared then.
                        if (shareMessage.length() == 0)
                        {
                            shareMessage = getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.listening_to, AppTextHelper.getAppName(this, appNameResId));
                        }
                    } else
                    {
                        Toast.makeText(this, com.LanvoTor.LaguDJButuhKasihSayang.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        break;
                    }
                } else
                {
                    Toast.makeText(this, com.LanvoTor.LaguDJButuhKasihSayang.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
            }
            if (intent != null)
            {
                startActivity(intent);
            }
            break;

        // Stores the row's item and opens progress dialog 3. Its onPrepareDialog starts the
        // metadata fetch for pendingItem.
        case 6:
       	 	if (playlist != null)
            {
                AudioItem infoItem = playlist.getItem(item.getItemId());
                if (infoItem != null)
                {
                    infoItem.source.isLive();
                    pendingItem = infoItem;
                    showDialog(3);
                }
            }
            break;

        // Downloads a non-live, downloadable row and plays it afterwards through a PendingIntent
        // for the play action. The intent carries the row index, the list id, the manager prefix,
        // the title, and a second PendingIntent that reloads the saved playlist.
        case 11:
            if (playlist != null)
            {
                AudioItem downloadItem = playlist.getItem(item.getItemId());
                if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.source.isLive())
                {
                    // Each PendingIntent gets a fresh request code. PendingIntent matching ignores
                    // extras, and flags 0 would return an earlier one with its old row index and
                    // title.
                    int requestCode = RequestCodes.next();
                    final Playlist itemPlaylist = playlist;
                    String title = downloadItem.title;
                    Intent serviceIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.audio.action.PLAY", null, this, AudioService.class);
                    serviceIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX", item.getItemId());
                    serviceIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
                    if (itemPlaylist != null)
                    {
                        serviceIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYLIST_ID", itemPlaylist.id);
                    }
                    serviceIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYLIST_MANAGER_PREFIX", Audio471551_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        serviceIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TITLE", title);
                    }
                    Intent playlistIntent = Audio471551_PlaylistManager.createLoadIntent(this, "Audio471551_playlist.json");
                    int playlistRequestCode = RequestCodes.next();
                    PendingIntent playlistPendingIntent = PendingIntent.getService(this, playlistRequestCode, playlistIntent, 0);

                    serviceIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
                    PendingIntent pending = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                    if (pending != null)
                    {
                        // With a bound cache service the download call receives the PendingIntent.
                        // Otherwise AudioCacheService is started with DOWNLOAD, AUTOPLAY and the
                        // PendingIntent as extras.
                        if (cacheService != null)
                        {
                        	cacheService.download(downloadItem.uri, false, true, pending);
                        } else
                        {
                            final Intent downloadIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY_INTENT", pending);
                            startService(downloadIntent);
                        }
                    } else
                    {
                        Toast.makeText(this, com.LanvoTor.LaguDJButuhKasihSayang.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        // Downloads without autoplay, either through the bound cache service or by starting
        // AudioCacheService with AUTOPLAY false.
        case 12:
            if (playlist != null)
            {
                AudioItem downloadItem = playlist.getItem(item.getItemId());
                if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.source.isLive())
                {
                    if (cacheService != null)
                    {
                        cacheService.downloadWithoutAutoplay(downloadItem.uri);
                    } else
                    {
                        intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", downloadItem.uri);
                        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            }
            break;

        // Cancelling a download needs a bound cache service; without one nothing happens.
        case 13:
            if (playlist != null && cacheService != null)
            {
                AudioItem downloadItem = playlist.getItem(item.getItemId());
                if (downloadItem != null)
                {
                    cacheService.cancelDownload(downloadItem.uri);
                }
                break;
            }
            break;

        case 14:
        case 15:
            playTrack(item.getItemId());
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only when the row is the current index of the list the service is
        // playing, so other rows cannot stop unrelated playback.
        case 16:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId()))
            {
            	audioService.startPosition = 0;
                audioService.setAutoStart(false);

                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case 17:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId()))
            {
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        // Restart rewinds the service to 0 when the row is playing, and resets the stored cache
        // progress of the row's uri when the cache service is bound. Either change redraws the
        // rows.
        case 18:
            boolean changed;
            changed = false;
            if (audioService != null && playlist != null)
            {
                int trackNumber = item.getItemId();

                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber))
                {
                	audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    changed = true;
                }
                if (cacheService != null)
                {
                    cacheService.setProgress(playlist.getUri(trackNumber), 0);
                    changed = true;
                }
                if (changed)
                {
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null)
	                {
	                    adapter.notifyDataSetChanged();
	                }
                }
            }
            break;

        // Deletes the row's cached file, either through the bound cache service or by starting
        // AudioCacheService with DELETE.
        case 19:
            if (playlist != null)
            {
                AudioItem deleteItem = playlist.getItem(item.getItemId());
                if (deleteItem != null)
                {
                    if (cacheService != null)
                    {
                        cacheService.deleteCachedFile(deleteItem.uri);
                    } else
                    {
                        intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", deleteItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        default:
           return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when a guard meant nothing was done.
        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.LanvoTor.LaguDJButuhKasihSayang.R.string.Audio471551_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID as inflated id the controls keep the ids from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Controls come from the inflated music_controls layout, so their lookup follows the stub
        // inflation. Each listener is attached only when its view exists.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        // The list uses a fixed-size RecyclerView with a vertical LinearLayoutManager.
        // refreshAdapter and savePlaybackPosition use layoutManager to restore and save the scroll
        // row.
        recyclerView = (RecyclerView)findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppTextHelper.getAppNameResId(this);
        }
        boolean startFetchingMetadata = false;
        // Restores the track info and flags saved by onSaveInstanceState. A saved pendingItem
        // means a metadata fetch was running when the activity was recreated.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatsUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                startFetchingMetadata = true;
            }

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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        boolean resuming;
        // While the manager is not busy, an expandable list is loaded from the manager, and any
        // other list is built here from the resource arrays and shown at once. The expander key
        // matches the one in expandPlaylist.
        if (!Audio471551_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471551_track_types, com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471551_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // After a rotation with track info open or being fetched, the stored list is
                // accepted at any age (0 ms). A fresh start accepts a copy up to a day old.
                resuming = showingTrackInfo || startFetchingMetadata;
                startPlaylistLoad((resuming ? 0 : 1) * DateUtils.DAY_IN_MILLIS);
            } else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio471551/playlist_901011_417767_471551";
                Playlist.PlaylistExpander withTracks = expander.withResources(this, com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471551_track_files, com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471551_track_titles, com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471551_track_descriptions, com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471551_track_types);
                withTracks.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
                withTracks.playlistMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.playlistId = getClass().getName();
                playlist = withTracks.build();
                refreshAdapter();
            }
        } else
        {
            // While the manager is busy, its broadcast brings the list. Without saved state the
            // flags are recomputed, and an expansion in progress shows the spinner.
            if (savedInstanceState == null)
            {
                needRefresh = Playlist.isExpandable(this, com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471551_track_types, com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471551_track_files);
                playlistExpandable = needRefresh;
            }
            if (Audio471551_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null)
        {
            rotation = disp.getRotation();
        }

        // -1 applies theme colours until onToolbarSwatchReady supplies the toolbar's own.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	ProgressDialog progress = null;
    	// Dialog 2 shows the track info and dialog 3 shows progress while fetching it. Any other
    	// id goes to the superclass.
    	switch (id) {
    		case 2:
    			LayoutInflater inflater = LayoutInflater.from(this);
    			// The view is kept in trackInfoView so onPrepareDialog can fill it and
    			// onSaveInstanceState can read its scroll offset. OK or cancelling clears
    			// showingTrackInfo so the dialog is not restored after recreation.
    			trackInfoView = inflater.inflate(com.LanvoTor.LaguDJButuhKasihSayang.R.layout.audio_track_info, null);
    			dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(com.LanvoTor.LaguDJButuhKasihSayang.R.string.track_info_dialog_title)
						.setView(trackInfoView)
                    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        	@Override
                        	public final void onClick(DialogInterface dialog, int which) {
                            	showingTrackInfo = false;
                        	}

                    	}
)
                    	.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        	@Override
                        	public final void onCancel(DialogInterface dialog) {
                            	showingTrackInfo = false;
                        	}
                    	}
)
                    	.create();
    		break;

    		default:
	    		dialog=super.onCreateDialog(id);
	    	break;

    		case 3:
	    	progress = new ProgressDialog(this);
	        progress.setMessage(getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.getting_track_info));
	        progress.setIndeterminate(true);
	        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

	            @Override
	            public final void onCancel(DialogInterface dialog)
	            {
	            	// Cancelling interrupts the running fetch, forgets the item and removes the
	            	// dialog, so a later showDialog(3) builds a new one.
	            	if (pendingTask != null) {
		                pendingTask.cancel(true);
		                pendingTask = null;
		                pendingItem = null;
		                removeDialog(3);
	            	}
	            }
	        });

	        dialog = progress;
	        break;
	    }
    	return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.LanvoTor.LaguDJButuhKasihSayang.R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with an icon, or removed entirely when
        // shareItemVisible is false.
        if (shareItemVisible)
        {
            MenuItem shareItem = menu.findItem(com.LanvoTor.LaguDJButuhKasihSayang.R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
        			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
        	}
        } else
        {
            menu.removeItem(com.LanvoTor.LaguDJButuhKasihSayang.R.id.share);
        }
        // The refresh item is kept only for lists that can be refreshed. A spin requested before
        // the menu existed starts now.
        if (needRefresh)
        {
            refreshItem = menu.findItem(com.LanvoTor.LaguDJButuhKasihSayang.R.id.refresh);
            if (startProgressWhenReady)
            {
               startRefreshAnimation();
            }
        } else
        {
            refreshItem = null;
            menu.removeItem(com.LanvoTor.LaguDJButuhKasihSayang.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onDestroy()
    {
        // Interrupts a pending metadata fetch and stops blinking before the activity goes away.
        // audioService is set to null so later code sees no service.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinker != null)
        {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Menu items that are not handled here fall to the superclass. The shuffle items leave
        // handled false, so the superclass is also offered them. Repeat items count as handled
        // only when a playlist exists.
        boolean handled = false;
		String message;
		switch (item.getItemId()) {

		case R.id.goto_current_track:
            Toast.makeText(this, com.LanvoTor.LaguDJButuhKasihSayang.R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

		case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
		case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        // Saves the scroll and playback position before the manager rebuilds the list.
        case R.id.refresh:
            savePlaybackPosition();
            expandPlaylist();
            getEventName();

            getActivityTitleForAnalytics();
            handled = true;
        	break;

	        case R.id.share: {
	            handled = true;

	            message = "";

	            // Share text priority: the service's current title, unless it is the no_track
	            // text, plus a web uri. Next comes describeTrack of the local current item. Last
	            // comes the app name wrapped in listening_to.
	            if (audioService != null && audioService.hasTrack())
	            {
	                String title = audioService.getCurrentTitle();
	                if (title != null && title.length() > 0 &&
	                    !title.equals(getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.no_track)))
	                {
	                    message = getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.listening_to, title);
	                }
	                AudioItem current = audioService.getCurrentItem();
	                if (current != null && current.isWebUrl())
	                {
	                    if (message.length() > 0)
	                    {
	                        message += " ";
	                    }
	                    message += current.uri;
	                }
	            } else
	            if (playlist != null && playlist.getCurrentIndex() != -1)
	            {
	                message = describeTrack(playlist.getCurrentItem());
	            }

	            if (message.length() == 0)
	            {
	                message = getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.listening_to, AppTextHelper.getAppName(this, appNameResId));
                }
	            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
	            startActivity(intent);

	        }
	        break;

	        default:
	            break;
		}

        // Items not handled here go to the superclass.
        if (!handled) {
        	if (super.onOptionsItemSelected(item))
    		{
    			handled = true;
    		}
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll row and playback state so refreshAdapter can restore them later.
        savePlaybackPosition();

        retainedInstance = false;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the track info fields. The title falls back to track_has_no_title.
        // Artist, album, year, stream block and description each show their heading, divider and
        // text only when non-empty, and otherwise all three are hidden.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView)trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.title_text);
                if (tv != null)
                {
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.track_has_no_title));
                }
                View head = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (head != null)
                    {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (head != null)
                    {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                head = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.album_heading);
                line = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (head != null)
                    {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (head != null)
                    {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                head = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.year_heading);
                line = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (head != null)
                    {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (head != null)
                    {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                head = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (head != null)
                    {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (head != null)
                    {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                head = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.description_heading);
                line = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (head != null)
                    {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // text. trackInfoScrollY restores the offset saved before recreation.
                            scrollView.post(new Runnable()
                            {
					            @Override
					            public final void run()
					            {
					            	scrollView.scrollTo(0, trackInfoScrollY);
					            }
					        });
                        }
                    }
                } else
                {
                    if (head != null)
                    {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else
        {
        	// Dialog 3 starts the fetch for pendingItem. Live items use MetadataFetchTask, unless
        	// their url equals lastBadStatsUrl, in which case ShowInfoRunnable is posted without
        	// fetching. Other items read their file's metadata.
        	if (id == 3) {

	        	final AudioItem item = pendingItem;
		        if (item != null)
		        {
		            if (item.source.isLive())
		            {
		                String url = item.uri;
		                if (isNewUrl(url))
		                {
		                    pendingItem = item;

		                    MetadataFetchTask fetchTask = new MetadataFetchTask(new ShowInfoLoadCallback(this, item));
		                    pendingTask = fetchTask;
		                    fetchTask.execute(new String[] { url });
		                } else
		                {
		                    handler.post(new ShowInfoRunnable(this, item));
		                }
		            } else
		            {
		                pendingItem = item;

		                MetadataCallback callback = new Audio471551TrackMetadataCallback(this, item);

		                // Assets are opened by path, prefixed with the playlist folder when one is
		                // set. Example: folder "music", uri "a.mp3" gives "music/a.mp3". If the
		                // file cannot be opened, the pending state is cleared and the
		                // unable-to-get-info message is posted.
		                if (item.isAsset())
		                {
		                    AssetMetadataTask assetFetchTask = new AssetMetadataTask(callback);
		                    pendingTask = assetFetchTask;

		                    try
							{
								String path = item.uri;
		                        String folder = playlist != null ? playlist.folder : null;
		                        if (folder != null && !"".equals(folder)) {
		                        	path = folder + "/" + path;
		                        }
		                        assetFetchTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
		                        {
		                            handler.post(new UnableToGetInfoRunnable(this));
		                        }
							}
		                } else
		                {
		                    // Non-asset items are read from their uri by StreamMetadataTask.
		                    StreamMetadataTask streamFetchTask = new StreamMetadataTask(callback);
		                    pendingTask = streamFetchTask;
		                    streamFetchTask.execute(new String[] { item.uri });
		                }
		            }
		        } else
		        {
		            if (handler != null)
		            {
		                handler.post(new UnableToGetInfoRunnable(this));
		            }
		        }
        	}
		}
    }

    /**
     * Checks the submenu entries that match the stored modes. Any mode other than SEQUENTIAL
     * checks shuffle on, and an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null)
            {
                int shuffleId = com.LanvoTor.LaguDJButuhKasihSayang.R.id.shuffle_mode_off;
                Playlist.PlaylistMode mode = getShuffleMode();
                if (mode != Playlist.PlaylistMode.SEQUENTIAL)
                {
                    shuffleId = com.LanvoTor.LaguDJButuhKasihSayang.R.id.shuffle_mode_on;
                }
                MenuItem shuffleSubItem = submenu.findItem(shuffleId);
                if (shuffleSubItem != null)
                {
                    shuffleSubItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                int repeatId = com.LanvoTor.LaguDJButuhKasihSayang.R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                case ONE_TRACK:
                    repeatId = com.LanvoTor.LaguDJButuhKasihSayang.R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeatId = com.LanvoTor.LaguDJButuhKasihSayang.R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem shuffleSubItem = submenu.findItem(repeatId);
                if (shuffleSubItem != null)
                {
                    shuffleSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the operation from saveWithPermission: 1, 2 or 3 for ringtone,
     * notification or alarm, granted when index 0 holds PERMISSION_GRANTED. The pending pair is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        // Runs the granted operation with the pending row. A denied permission sets nothing. Other
        // request codes go to the superclass.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * After a restart, an expandable list is expanded again if the manager last expanded it, or
     * reloaded if it last saved it.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Other statuses, or a list that cannot be expanded, leave the list as it is.
        if (playlistExpandable)
        {
        	AdManager.resume();
            PlaylistStatus status = Audio471551_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else
            if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keys match the ones onCreate reads. The scroll offset is written only while the dialog
        // is open; otherwise onCreate falls back to 0.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStatsUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        // Read on every start, so changes to the player preference apply when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed. The START action carries PLAYER_TYPE 0.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            final Intent startIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }	if (audioReceiver == null)
        	{
	            final IntentFilter playerFilter = new IntentFilter("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.STATE_CHANGED");
	            playerFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.NOW_PLAYING_TEXT_CHANGED");
	            playerFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.POSITION_CHANGED");
	            playerFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.TRACK_CHANGED");
	            playerFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.ERROR");
	            playerFilter.addCategory("android.intent.category.DEFAULT");

	            audioReceiver = new AudioServiceReceiver();
	            if (audioReceiver != null)
	            {
	                broadcastManager.registerReceiver(audioReceiver, playerFilter);
	            }
        	}
        if (ringtoneReceiver == null)
        {
            final IntentFilter ringtoneFilter = new IntentFilter("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            final IntentFilter playlistFilter = new IntentFilter("com.LanvoTor.LaguDJButuhKasihSayang.Audio471551.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471551.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471551.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings the controls in line with the service as it is known at this point.
        // onServiceConnected refreshes them again once the binding completes.
        refreshPlaybackUi();
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio471551_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService throws IllegalArgumentException for a connection that was never bound, so
        // the call is guarded by bindRequested, which is set only where bindService is called.
        if (bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again. A null seekBar also ends the
        // progress ticker loop.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no background colour; the controls bar is then left as it is. textColor passes
        // to applyThemeColors, where -1 falls back to the theme.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }


    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.LanvoTor.LaguDJButuhKasihSayang.R.layout.audio_main);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and to save it when done. An
     * expander carrying the current key, modes and id is set as the manager's current playlist
     * before the service starts. The reply is PLAYLIST_EXPANDED, and the refresh spinner runs
     * until then.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.Audio471551.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio471551_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio471551/playlist_901011_417767_471551";
        expander.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio471551_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILES_RES_ID", com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471551_track_files);
        expandIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TITLES_RES_ID", com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471551_track_titles);
        expandIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471551_track_descriptions);
        expandIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471551_track_types);
        expandIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", "Audio471551_playlist.json");
        expandIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once, with this activity as click and context menu listener. Later
     * calls only swap the list. The scroll row saved by savePlaybackPosition is then restored.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, com.LanvoTor.LaguDJButuhKasihSayang.R.layout.audio_list_row_audio471551);
            recyclerView.setAdapter(adapter);
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // A requested track plays when the service is stopped, or when it is paused on another
        // list; a service that is playing is never interrupted. The request is consumed either
        // way, so it is not retried.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && playlistChanged)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending)
            {
                boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    playTrack(0);
                } else if (audioService.isPaused() && playlistChanged)
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shuffle and repeat are stored in this named preferences file. The scroll row and playback
     * state go to getPreferences, which belongs to this activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.LanvoTor.LaguDJButuhKasihSayang.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // OFF is the default when nothing is stored. valueOf throws IllegalArgumentException
            // for a stored name that is not a RepeatMode. The fallback chain runs only when no
            // preferences object is available.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            } else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            } else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }


    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // Same lookup as getRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(modeName);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.playlistMode;
            } else if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            } else
            {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row; NO_POSITION means no row is fully visible and is stored
     * as 0. The list state and current index are saved too.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's list is the same as
     * this screen's.
     */
    private boolean isPlayingPlaylist()
    {
        boolean playing = false;
        if (audioService != null && playlist != null)
        {
            playing = playlist.isSameAs(audioService.getPlaylist());
        }
        return playing;
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Settings.System.canWrite exists from API 23 on. Earlier versions need no runtime grant,
        // so the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
        	result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * PHONE_TYPE_NONE means no telephony. If the service itself is missing, the device is assumed
     * to have a phone.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;
        TelephonyManager telephonyService = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyService != null)
        {
            if (telephonyService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * If the menu item is not ready yet, startProgressWhenReady records the request so
     * onCreateOptionsMenu can start the spin later.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a pending spin request, so a later onCreateOptionsMenu does not restart it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }


    private void refreshPlaybackUi()
    {
        // seekBar is looked up on each call, since onStop may have set it to null.
        seekBar = (SeekBar)findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.seekbar);
        if (seekBar != null)
        {
            // When the service plays this list, the bar is enabled and scaled to the duration. The
            // title is replaced only when none is shown or it shows no_track. Positions or
            // durations of -1 show "0:00", and the ticker starts when playing.
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.no_track)))
                    {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int total = audioService.getDuration();
                    if (total != -1)
                    {
                        timeText = TimeFormatter.format(total);
                    } else
                    {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while this list is the one playing. The
                        // clock follows the drag in either case.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) { }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                // With no service or another list playing, the controls reset to their idle state
                // and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The list is handed over as the manager's current playlist before the SAVE request, so the
     * service saves this object to Audio471551_playlist.json.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.Audio471551.PlaylistManager.action.SAVE", null, this, Audio471551_PlaylistManager.class);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", "Audio471551_playlist.json");
        Audio471551_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and forces the clock visible, so it cannot stay hidden in the middle of a
     * blink.
     */
    private void resetBlink()
    {
        if (blinker != null && blinkView != null)
        {
            blinker.stop();
            blinkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The item comes from the adapter, so nothing happens without an adapter or a row at that
     * index. titleView is set to null so refreshPlaybackUi writes the new track's title. An
     * unbound screen binds with the same play intent and marks bindRequested so onStop unbinds.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem currentTrack = null;
        if (adapter != null)
        {
            currentTrack = adapter.getItem(index);
        }
        if (currentTrack != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX", index);

            startService(intent);
            titleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The current-time view is also the view the blinker toggles; it is found once and cached.
     */
    private void setCurrentTime(String time)
    {
        if (blinkView == null)
        {
            blinkView = (TextView)findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.time_current);
        }
        if (blinkView != null)
        {
            blinkView.setText(time);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException; the callers here pass only those three.
     */
    private String getSoundTypeName(int soundType)
    {
        int id;
        switch (soundType)
        {
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);

        case RingtoneManager.TYPE_NOTIFICATION:
            id = com.LanvoTor.LaguDJButuhKasihSayang.R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            id = com.LanvoTor.LaguDJButuhKasihSayang.R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            id = com.LanvoTor.LaguDJButuhKasihSayang.R.string.ringtone;
            break;
        }
        return getString(id);
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved in the
     * instance state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

}
