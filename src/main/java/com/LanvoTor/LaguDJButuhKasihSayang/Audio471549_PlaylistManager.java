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
 * An {@link IntentService} subclass for handling queued asynchronous requests
 * (passed as {@link Intent}s to startService(Intent)) to load, expand,
 * save and cancel operations on playlists.
 * <p/>
 * Broadcasts success or failure via an Intent and the local broadcast
 * facility {@link android.support.v4.content.LocalBroadcastManager}
 */
public class Audio471549_PlaylistManager extends IntentService {

    /**
     * IntentService runs each queued intent in turn on one worker thread; the name only labels
     * that thread.
     */
    public Audio471549_PlaylistManager() {
        super("Audio471549_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check, so the file is loaded however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio471549_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file, having set the matching status
     * in every case except cancel and failure of the loader itself.
     */
    private Playlist loadPlaylist(String playlistName, long maxAgeMillis) {
        currentLoader = new Playlist.PlaylistLoader();
        if (null == currentLoader) {
            return null;
        }

        Playlist playlist = null;
        try {
            // The time is taken before loading, so the age is measured against the moment the load
            // began.
            long now = System.currentTimeMillis();
            currentLoader.load(this, playlistName);
            if (currentLoader.isCancelled() || currentLoader.isFailed()) {
                // The load was cancelled or failed.
                return null;
            }

            // A negative age counts as stale too.
            long age = now - currentLoader.timestamp;
            // With maxAgeMillis of 86400000 and a file modified 90000000 ms ago the age exceeds
            // the limit and the playlist is reported STALE.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Only a fresh, complete load is turned into a playlist and passed on to AudioService.
            playlist = currentLoader.toPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so callers outside the service can see the last
     * operation's state; UNKNOWN if none has been stored yet.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager", Context.MODE_PRIVATE);
        if (null != preferences && preferences.contains(PREF_STATUS_KEY)) {
            String statusName = preferences.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws if the stored name is not a PlaylistStatus constant, so renaming a
            // constant breaks reading older stored values.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == loadStatus(context));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    public static String getActionPrefix() {
        return "com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * An empty or null name, or no playlist, fails at once with ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistName) {
        if (null == playlist || null == playlistName || "".equals(playlistName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        currentLoader = new Playlist.PlaylistLoader(playlist);
        if (null == currentLoader) {
            return;
        }

        try {
            // Status becomes SAVED and the saved broadcast goes out only after save returns
            // without an IOException.
            currentLoader.save(this, playlistName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, playlistName);
            broadcaster.sendBroadcast(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistName, null);
        }
    }

    /**
     * The status is kept both in memory for broadcasts and in preferences for loadStatus; commit
     * writes synchronously so a reader sees it immediately.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                "com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager", Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(PREF_STATUS_KEY, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Either extra is left out when null, so receivers must allow for a missing filename or id.
     */
    private void broadcastError(String playlistName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != playlistName) {
            intent.putExtra(EXTRA_FILENAME, playlistName);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The playlist most recently loaded or expanded.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The loader used by the current load or save.
     */
    private volatile Playlist.PlaylistLoader currentLoader;

    /**
     * The expander used by the current expand.
     */
    private volatile Playlist.PlaylistExpander currentExpander;

    /**
     * Broadcasts intent announcing when playlist saved/loaded etc..
     */
    private LocalBroadcastManager broadcaster;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelRequested;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to finish so the file is not cut short; loads and expands are
     * cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel a running loader unless a save is in progress, and any running expander.
        if (status != PlaylistStatus.SAVING && null != currentLoader &&
                (currentLoader.isPending() || currentLoader.isRunning())) {
            currentLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (null != currentExpander && (currentExpander.isPending() || currentExpander.isRunning())) {
            currentExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first so isLoadingOrExpanding reports true while the load runs.
            setStatus(PlaylistStatus.LOADING);
            String playlistName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the default max age is one day; createLoadIntent always passes 0,
            // which disables the check.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (null == playlistName || "".equals(playlistName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistName, null);
                return;
            }

            Playlist playlist = loadPlaylist(playlistName, maxAgeMillis);
            // Cancellation takes precedence over any result, so a playlist loaded just before a
            // cancel is discarded.
            if (cancelRequested || (null != currentLoader && currentLoader.isCancelled()) ||
                    (null != currentExpander && currentExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistName, null);
            } else if (null != playlist) {
                if (null != playlist) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the current one that EXPAND and SAVE work on.
                    currentPlaylist = playlist;
                    resultIntent.putExtra(EXTRA_FILENAME, playlistName);
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(resultIntent);
                }
            } else {
                Intent resultIntent = new Intent();
                resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so receivers
                // can tell why.
                resultIntent.putExtra(EXTRA_STATUS, status.name());
                resultIntent.putExtra(EXTRA_FILENAME, playlistName);
                broadcaster.sendBroadcast(resultIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The current playlist is expanded; without one there is nothing to expand.
            Playlist playlist, currentPlaylist = getCurrentPlaylist();
            if (null == currentPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept so error broadcasts still name the playlist being expanded.
            String playlistId = currentPlaylist.id;

            // Resource ids of the string arrays holding the tracks to add.
            int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Save after expanding only if asked to and the filename is not empty.
            boolean saveAfterExpand = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                playlist = null;
                return;
            } else if (null != currentPlaylist) {
                playlist = null;
                Resources res = getResources();
                if (null != res) {
                    // Create an expander
                    currentExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                            currentPlaylist.name);
                    if (null != currentExpander) {
                        // Each extra defaults to 0, which is not a valid resource id, so
                        // getStringArray throws if one is missing.
                        String files[] = res.getStringArray(filesResourceId);
                        String titles[] = res.getStringArray(titlesResourceId);
                        String descriptions[] = res.getStringArray(descriptionsResourceId);
                        String trackTypes[] = res.getStringArray(trackTypesResourceId);
                        // The expander starts from the current playlist's tracks and the arrays
                        // are then added to them.
                        currentExpander.basePlaylistFilePaths = currentPlaylist.filePaths;
                        currentExpander.basePlaylistTitles = currentPlaylist.titles;
                        currentExpander.basePlaylistDescriptions = currentPlaylist.descriptions;
                        currentExpander.basePlaylistTrackTypes = currentPlaylist.trackTypes;
                        playlist = currentExpander.expand(files, titles, descriptions,
                                trackTypes).build();
                    }
                }
            } else {
                playlist = null;
            }

            // A cancel arriving during expand discards its result even if a playlist was
            // built.
            if (null != currentExpander && currentExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (null != playlist) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                if (null != playlist) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one before the broadcast, so
                    // receivers reading getCurrentPlaylist see it.
                    Audio471549_PlaylistManager.currentPlaylist = playlist;
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(resultIntent);
                }
                // Saving happens after the expanded broadcast and goes through savePlaylist, so it
                // reports its own saved or error broadcast.
                if (saveAfterExpand) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; if none has been loaded or expanded,
            // savePlaylist reports ERROR_SAVING.
            Playlist playlist = getCurrentPlaylist();
            String playlistName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, playlistName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because onHandleIntent would only reach it
        // after the running operation finished.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag stays set for the life of this service instance, so intents already queued
            // behind the cancel are also reported as cancelled.
            cancelRequested = true;
            // Also cancels any load or expand operations that are in progress.
            if (null != currentLoader) {
                currentLoader.state =
                        Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (null != currentExpander) {
                currentExpander.cancel();
            }
            // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Key for storing the status of an operation like load or expand in the prefs file.
    private static final String
            PREF_STATUS_KEY = "STATUS";

    /**
     * Cancel a load, save or expand in progress, stopping the service.
     */
    private static final String ACTION_CANCEL =
            "com.LanvoTor.LaguDJButuhKasihSayang.Audio471549." +
                    "PlaylistManager.action.CANCEL";

    /**
     * Attempts to load the specified playlist file. Requires the extra
     * {@link #EXTRA_FILENAME} to be populated in the Intent.
     */
    private static final String ACTION_LOAD =
            "com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.action.LOAD";

    /**
     * Expands the current playlist with tracks from string array resources. Requires the
     * extras {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
     * {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID}
     * to be populated.
     */
    private static final String ACTION_EXPAND =
            "com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.action.EXPAND";

    /**
     * Saves the current playlist to the file named by the extra {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_SAVE =
            "com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.action.SAVE";

    /**
     * An operation failed or was cancelled, broadcast via an Intent.
     */
    private static final String ACTION_ERROR =
            "com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.broadcast." +
                    "ERROR";

    /**
     * A modified Playlist has been saved, broadcast via an Intent.
     */
    private static final String ACTION_PLAYLIST_SAVED =
            "com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.broadcast." +
                    "PLAYLIST_SAVED";

    /**
     * Playlist has been loaded, broadcast via an Intent.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.broadcast." +
                    "PLAYLIST_LOADED";

    /**
     * Playlist file not found or could not be loaded; broadcast via an Intent.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.broadcast." +
                    "PLAYLIST_NOT_LOADED";


    /**
     * Playlist has been expanded, broadcast via an Intent.
     */
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.broadcast." +
                    "PLAYLIST_EXPANDED";

    /**
     * The name of the extra used to pass in the name of the file containing the playlist.
     */
    private static final String EXTRA_FILENAME =
            "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME";

    /**
     * Status of the operation, as a {@link PlaylistStatus} name.
     */
    private static final String EXTRA_STATUS =
            "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.STATUS";

    /**
     * Id of the playlist concerned.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * The name of the extra used to pass in the maximum age in milliseconds a playlist file
     * can have since it was last modified in order to be restored; 0 or less disables the
     * check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID =
            "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
