/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chooses each by an action string built from getActionPrefix, and reports back through
 * LocalBroadcastManager broadcasts. Every state change goes through setStatus, which keeps an
 * in-memory copy for this instance and also persists the status name to SharedPreferences, so the
 * static status queries can read it from any context. The latest loaded or expanded playlist lives
 * in a static field shared by every instance, so EXPAND and SAVE only have a playlist to work on
 * after a LOAD or setLoadedPlaylist has filled it. CANCEL is handled in onStartCommand on the main
 * thread, where it flags cancellation and stops the current loader or expander.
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

public class Audio471552_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance; a LOAD or a successful EXPAND replaces it,
     * while SAVE and EXPAND read it.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
     * onDestroy read and cancel it on the main thread. Load and save share this one field, which
     * holds whichever loader ran last.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only by a CANCEL in onStartCommand and not reset anywhere in this class, so once it is
     * true, any LOAD or EXPAND this instance still handles ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Volatile for the same cross-thread cancel as loader; it holds the expander of the last
     * EXPAND.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status passed to setStatus; onDestroy and broadcastError read it,
     * while other components read the persisted copy via readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio471552_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio471552_PlaylistManager");
    }

    /**
     * Actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
     * "action.CANCEL", and broadcasts are this prefix plus a "broadcast." name; extra keys use a
     * different prefix of their own.
     */
    public static String getActionPrefix() {
        return "com.LanvoTor.LaguDJButuhKasihSayang.Audio471552.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD intent for this service; a max age of 0 switches off the staleness
     * check in loadPlaylist, whereas a LOAD intent without that extra gets one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio471552_PlaylistManager.class);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Reads the file through a new PlaylistLoader and returns the playlist only when the load
     * neither failed nor was cancelled and the data passes the age check; every other path returns
     * null. A fresh playlist is handed to AudioService here, before onHandleIntent checks for
     * cancellation. A missing file sets NOT_FOUND and other IO errors set ERROR_LOADING, but a
     * cancelled or failed load returns null without changing the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before load, so elapsed is measured from the start of this request rather
                // than from when reading ended.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // if the loader was cancelled or failed, the playlist may be incomplete,
                // so just return NULL
                if (!(loader.isCancelled() || loader.isFailed())) {
                    // check for staleness - but if maxAgeMillisecs is set to 0 or less, don't.
                    long elapsed = now - loader.timestamp;
                    // Example: with maxAgeMillisecs at 86,400,000 (the one-day default) and a
                    // timestamp two hours old, elapsed is 7,200,000 and the playlist counts as
                    // fresh. A timestamp in the future gives a negative elapsed, which counts as
                    // stale whenever a positive max age is set.
                    if (!(maxAgeMillisecs > 0L) || (elapsed >= 0L && elapsed <= maxAgeMillisecs)) {
                        // get the playlist object
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale playlist is not converted, so null is returned and
                        // onHandleIntent sends PLAYLIST_NOT_LOADED carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    }

                    return playlist;
                }
            } catch (FileNotFoundException e) {
                // the playlist file does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it. On success it broadcasts PLAYLIST_SAVED
     * with the filename. A null playlist, a null or empty filename, or an IOException instead ends
     * in an ERROR broadcast with status ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename))  {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // try to create a new loader and to save the playlist
        loader = new Playlist.PlaylistLoader(playlist);

        if(loader != null) {
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory status and persists its enum name under "STATUS". commit writes
     * synchronously, so a readStatus from another component right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.LanvoTor.LaguDJButuhKasihSayang.Audio471552.PlaylistManager", MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast whose STATUS extra is the current status name, letting receivers
     * tell causes such as ERROR_LOADING, ERROR_SAVING or CANCELLED_EXPANDING apart; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These static checks read the persisted status, so they give an answer from any context even
     * when no service instance is running. EXPANDING counts as busy for both the loading and the
     * saving check.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the stored name goes through
     * valueOf, which throws IllegalArgumentException if the name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.LanvoTor.LaguDJButuhKasihSayang.Audio471552.PlaylistManager", MODE_PRIVATE);

        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast in this class goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel a running loader unless the playlist is being saved
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Unlike the loader, a running or pending expander is cancelled whatever the status.
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // let's extract the parameters
                String filename= intent.getStringExtra(
                        "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME");

                // A missing extra defaults to one day; createLoadIntent always sends 0, which
                // skips the age check.
                long maxAgeMillisecs = intent.getLongExtra(
                        "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                // need filename for loading
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // if loading or expanding was cancelled, broadcast an error
                if(cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(playlist != null) {
                    // if we actually loaded something, broadcast a notification of this fact
                    Intent intentNotif = new Intent();
                    intentNotif.setAction(
                            getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    intentNotif.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored only on success and after the cancel check, so a failed or cancelled
                    // load keeps the previous playlist for EXPAND and SAVE.
                    loadedPlaylist = playlist;

                    intentNotif.putExtra(
                            "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", filename);

                    intentNotif.putExtra(
                            "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(intentNotif);
                } else {
                    // if we couldn't load a playlist, we have to issue a notification of this fact
                    Intent intentNotif = new Intent();
                    intentNotif.setAction(
                            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    intentNotif.addCategory(Intent.CATEGORY_DEFAULT);

                    // STATUS is whatever loadPlaylist left, such as NOT_FOUND, STALE or
                    // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                    intentNotif.putExtra(
                            "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.STATUS", status.name());
                    intentNotif.putExtra(
                            "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intentNotif);
                }
            } else if((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                boolean success = false;

                // expand a previously loaded playlist
                Playlist currPlaylist = loadedPlaylist;

                if(currPlaylist == null) {
                    // error: no playlist has been loaded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String currPlaylistId = currPlaylist.id;

                // get the extras
                int albumFilesResId = intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILES_RES_ID",
                        0);
                int albumTitlesResId = intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                int albumDescriptionsResId = intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                int albumTrackTypesResId = intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);
                String filename = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME");
                // A null filename also passes this test; if SAVE_AFTER_EXPANDING is true, it then
                // reaches savePlaylist, which reports ERROR_SAVING after an otherwise successful
                // expansion.
                boolean savePlaylist = !"".equals(filename);
                savePlaylist &= intent.getBooleanExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);

                // 1. Expand playlist - but allow user to interrupt in the middle
                Playlist expanded = null;

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currPlaylistId);
                    return;
                } else {
                    Resources res = getResources();
                    if(res != null) {
                        // The expander starts from the current id and name and copies the title,
                        // description, subtitle and extras, so the built playlist keeps that
                        // metadata alongside whatever expand builds from the four resource arrays.
                        expander = new Playlist.PlaylistExpander(
                                currPlaylist.id, currPlaylist.name);

                        if(expander != null) {
                            String[] albumFiles = res.getStringArray(albumFilesResId);
                            String[] albumTitles = res.getStringArray(albumTitlesResId);
                            String[] albumDescriptions = res.getStringArray(albumDescriptionsResId);
                            String[] albumTrackTypes = res.getStringArray(albumTrackTypesResId);

                            expander.title = currPlaylist.title;
                            expander.description = currPlaylist.description;
                            expander.subtitle = currPlaylist.subtitle;
                            expander.extras = currPlaylist.extras;

                            expanded = expander.expand(albumFiles, albumTitles, albumDescriptions, albumTrackTypes).build();
                        }
                    }
                }

                // check for interruptions
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currPlaylistId);
                } else {
                    // check if the playlist was expanded correctly
                    if (expanded == null) {
                        // error expanding playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // hand the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(expanded);

                        // broadcast to listening activities that the playlist has been expanded
                        // and send along the new playlist ID
                        if (expanded != null) {
                            Intent intentNotif = new Intent();
                            intentNotif.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intentNotif.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the loaded one, so a later SAVE or
                            // EXPAND works on it.
                            loadedPlaylist = expanded;

                            intentNotif.putExtra(
                                    "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(intentNotif);
                        }

                        success = true;
                    }
                }

                // 2. Now that input data was expanded OK, if a save was requested, save the file
                if(success && savePlaylist) {
                savePlaylist(expanded, filename);
            }
            } else if((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null loadedPlaylist or an
                // empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME");

                savePlaylist(loadedPlaylist, filename);
            } else if((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean interrupt = false;
        if(intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                interrupt = true;
                cancelled = true;
            }
        }

        // stop any running load or expansion and stop the service
        if(interrupt) {
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still passed to super, which queues it; onHandleIntent does nothing
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
