/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier on the main thread in onStartCommand. Each step records
 * a PlaylistStatus both in a field and in private SharedPreferences, so the static helpers can
 * check progress from any Context. Results go out as local broadcasts carrying the filename, the
 * playlist id or the status name. A loaded or expanded playlist is kept in a static field that
 * later expand and save requests read, so those need a prior successful load or expand, or a
 * setCurrentPlaylist call.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio471551_PlaylistManager loads, expands and saves playlists on a worker thread, and reports
 * results back through local broadcast intents.
 */
public class Audio471551_PlaylistManager extends IntentService {
  private static final String PREFIX = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471551.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.";
  /**
   * Name of the private SharedPreferences file holding the persisted status under the key
   * PLAYLIST_MANAGER_STATUS.
   */
  private static final String PREFS_NAME = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471551.PlaylistManager";
  private static final String ACTION_LOAD =
    PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND =
    PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL =
    PREFIX + "action.CANCEL";
  private static final String EXTRA_FILES_RES_ID =
    EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String ACTION_SAVE =
    PREFIX + "action.SAVE";
  private static final String EXTRA_FILENAME =
    EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String ACTION_PLAYLIST_NOT_LOADED =
    PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_SAVED =
    PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR =
    PREFIX + "broadcast.ERROR";
  private static final String EXTRA_STATUS =
    EXTRA_PREFIX + "STATUS";
  static final String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
  /**
   * In-memory copy of the last status, mirrored to preferences by setStatus. broadcastError and
   * onDestroy read it, and the not-loaded broadcast attaches it.
   */
  volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set only by a cancel request and never reset, so every later load or expand handled by this
   * same instance reports itself as cancelled.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;


  // Playlist shared across service instances; set after loading or expanding and used for saving
  private static Playlist currentPlaylist;

  public Audio471551_PlaylistManager() {
    super("Audio471551_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this extra,
   * onHandleIntent would default to one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio471551_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null unless the load succeeded and the file was fresh enough. Example: with
   * maxAgeMilliSec 86400000 and a file stamped 90000000 ms before now, the age exceeds the limit,
   * so the status becomes STALE and null is returned.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before load runs, so the age does not include the time spent loading.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // If the loader was cancelled or failed, no playlist is built and the status
        // stays LOADING.
        if (!loader.isCancelled() && !loader.isFailed()) {
          long age = now - loader.timestamp;
          // A negative age, meaning timestamp is later than now, counts as stale unless no maximum
          // is set.
          if (maxAgeMilliSec <= 0 || (age >= 0 && age <= maxAgeMilliSec)) {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            // Playlist is older than maxAge
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted status rather than the field, so it works without a reference to the
   * running service. UNKNOWN is returned if nothing was ever stored; a stored string that names no
   * enum constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS,
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getPrefix() {
    return PREFIX;
  }

  /**
   * Set to given argument.
   * @param playlist the new currentPlaylist
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING. An
   * IOException from save ends the same way, so exactly one of the saved or error broadcasts is
   * sent.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null
        && filename != null
        && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The early return keeps the success path from reaching the error handling below.
        broadcastManager.sendBroadcast(intent);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    // Handle error case
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so by the time any broadcast that follows is sent, static queries
   * already see the new status.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The current status name tells receivers which failure happened, such as CANCELLED_LOADING or
   * ERROR_SAVING; the filename and id are added only when known.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status, so callers outside the worker thread can decide
   * whether to queue another request.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Broadcasts stay inside this process; receivers must register with the same
    // LocalBroadcastManager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Abort unfinished loading (unless saving) and expanding
    if (status != PlaylistStatus.SAVING
        && loader != null
        && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    // Also reached when the service stops after its queue empties, and by then a finished expander
    // is neither running nor pending.
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // Intents run in arrival order on one worker thread, so a save queued after a load sees the
      // playlist that load stored.
      if (ACTION_LOAD.equals(action)) {
        // Initialize as loading
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        Playlist playlist = null;
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked before the result, because a cancelled loader also yields null
          // and would otherwise be reported as not loaded. Cancellation of an earlier expand on
          // this instance also counts here.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            // cancelled
            // broadcast that loading was cancelled
            broadcastError(filename, null);
          } else if (playlist != null) {
            // loaded
            // broadcast playlist loaded
            if (playlist != null) {
              // broadcast PLAYLIST_LOADED
              Intent result = new Intent();
              result.setAction(PREFIX
                  + "broadcast.PLAYLIST_LOADED");
              result.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is set before the broadcast, so receivers calling
              // getCurrentPlaylist get the new one.
              currentPlaylist = playlist;
              result.putExtra(EXTRA_FILENAME, filename);
              result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(result);
            }
          } else {
            // not loaded
            // broadcast intent ACTION_PLAYLIST_NOT_LOADED
            Intent result = new Intent();
            // Reached on a failed load, which leaves the status at LOADING, or on STALE, NOT_FOUND
            // or ERROR_LOADING; the attached status tells these cases apart.
            result.setAction(ACTION_PLAYLIST_NOT_LOADED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_STATUS, status.name());
            result.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(result);
          }
        } else {
          // A missing or empty filename never reaches the loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expand the current playlist
        Playlist source = currentPlaylist;

        if (source != null) {
          Playlist playlist = null;
          String id = source.id;  // Save this for reporting errors
          int filesResId =
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // A missing filename is null, not "", so the save flag is still read; the save then
          // fails with ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding =
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }

          // A cancel that arrived before this point stops the expand before any resources are
          // read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          } else if (source != null) {
            Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(source.id, source.name);
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] types = res.getStringArray(trackTypesResId);
                // The expander gets the source playlist's tracks as its base and combines them
                // with the four resource arrays, so the arrays are expected to line up track by
                // track.
                expander.basePlaylistFilePaths = source.filePaths;
                expander.basePlaylistDescriptions = source.descriptions;
                expander.basePlaylistTitles = source.titles;
                expander.basePlaylistTrackTypes = source.trackTypes;
                playlist = expander.expand(files, titles, descriptions, types)
                  .build();
              }
            }
          }

          // expand returns normally when cancelled, so the cancelled state is checked before the
          // result.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // cancelled
            broadcastError(null, id);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // expanded
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              // broadcast PLAYLIST_EXPANDED
              Intent result = new Intent();
              result.setAction(PREFIX
                  + "broadcast.PLAYLIST_EXPANDED");
              result.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(result);
            }
            // The saved file is the expanded playlist, and the status moves from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        } else {
          // Nothing has been loaded or set yet, so there is no id to report.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Marking SAVING here makes isSavingOrExpanding true, even if savePlaylist then rejects
        // the input.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Handles cancel requests and aborts expanding or loading as appropriate.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Runs on the main thread as the intent arrives, not after queued work, so it can reach a
      // load or expand already running on the worker thread. The volatile fields make these writes
      // visible to that thread.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        // Cancel Loading
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Cancel Expanding
        if (expander != null) {
          expander.cancel();
        }
        // Terminate thread on this IntentService object
        stopSelf();
      }
    }
    // The cancel intent is still queued and reaches onHandleIntent, which does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }


}
