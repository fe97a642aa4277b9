/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist file and rejects it when it is older than a maximum age. EXPAND rebuilds the current
 * playlist from four string-array resources and can then save it. SAVE writes the current playlist
 * to a file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, where the static readStatus helpers poll it. Results go out as local
 * broadcasts. The static currentPlaylist links the actions: LOAD and EXPAND set it, while EXPAND
 * and SAVE read it.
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
 * An {@link IntentService} subclass for asynchronously loading, expanding and saving playlists.
 */
public class Audio471545_PlaylistManager extends IntentService {
   /**
    * All action names share this prefix, and getActionPrefix exposes it so callers can match them.
    */
   private static final String ACTION_PREFIX =
      "com.LanvoTor.LaguDJButuhKasihSayang.Audio471545.PlaylistManager.";
   private static final String ACTION_LOAD =
      ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND =
      ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE =
      ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = 
      ACTION_PREFIX + "action.CANCEL";
   /**
    * Broadcast actions extend the action prefix, while extras below use a separate prefix, so the
    * two cannot be derived from each other.
    */
   private static final String BROADCAST_PREFIX =
      ACTION_PREFIX + "broadcast.";
   private static final String BROADCAST_PLAYLIST_LOADED = 
      BROADCAST_PREFIX + "PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED =
      BROADCAST_PREFIX + "PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR =
      BROADCAST_PREFIX + "ERROR";   
   private static final String EXTRA_PREFIX =
      "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.";
   private static final String EXTRA_FILENAME =
      EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS =
      EXTRA_PREFIX + "STATUS";
   private static final String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "PLAYLIST_ID";

   /**
    * Written by CANCEL on the main thread and read on the worker thread, hence volatile. Nothing
    * resets it, so it stays true for the rest of this service instance.
    */
   private volatile boolean cancelled;
   /**
    * Loader of the latest load or save; CANCEL and onDestroy mark it cancelled from outside the
    * worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * In-memory copy of the last status passed to setStatus; broadcasts report this field, not the
    * stored preference.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
   private LocalBroadcastManager broadcaster;
   /**
    * Static, so it outlives each service instance; other classes reach it through the getter and
    * setter.
    */
   private static Playlist currentPlaylist;
   
   public Audio471545_PlaylistManager() {
      super("Audio471545_PlaylistManager");
   }
   
   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }
   
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Creates an intent that makes this service load the given playlist file
    * regardless of its age.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio471545_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A zero age turns the check off in loadPlaylist, which only tests positive ages. Without
      // this extra, onHandleIntent would default to one day.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }
   
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // This is the same file and key that setStatus writes. A stored name that matches no
      // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
      final SharedPreferences preferences = context.getSharedPreferences("com.LanvoTor.LaguDJButuhKasihSayang.Audio471545.PlaylistManager", Context.MODE_PRIVATE);
      if (preferences != null) {
         if (preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }      
      return status;
   }   
   
   static boolean isSavingOrExpanding(ContextWrapper context) {
      // These helpers read the persisted status, so they report the last value written even when
      // no service instance is running.
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }
   
   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every result is sent through this broadcaster, so it must exist before the first intent is
      // handled.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy() {
      // A loader used for saving is left alone while status is SAVING; only a load that is still
      // running or pending gets marked cancelled.
      if (this.status != PlaylistStatus.SAVING && this.loader != null) {
         // Cancel a load that is still in progress
         if (this.loader.isRunning() || this.loader.isPending()) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }   
      }
      if (this.expander != null) {
         if (this.expander.isRunning() || this.expander.isPending()) {
            this.expander.cancel();
         }
      }
      super.onDestroy();
   }
   
   /**
    * commit writes synchronously, so the new status is stored before setStatus returns and before
    * any broadcast that follows it.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      final SharedPreferences preferences = this.getSharedPreferences("com.LanvoTor.LaguDJButuhKasihSayang.Audio471545.PlaylistManager", Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so CANCEL can reach
      // the loader and expander while the worker is still busy. The intent is still passed to
      // super, and onHandleIntent then ignores it.
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (this.loader != null) {
               this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
               this.expander.cancel();
            }
            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
   
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null) return;
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
         setStatus(PlaylistStatus.LOADING);
         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // Missing extra means a saved playlist older than one day counts as stale.
         final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
         Playlist playlist = null;
         if (filename != null && !"".equals(filename)) {
            playlist = loadPlaylist(filename, maxAgeMillisecs);
         } else {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
         }
         // A cancel flag, a cancelled loader or a cancelled expander turns any result into
         // CANCELLED_LOADING, even when a playlist was loaded.
         if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if (playlist != null) {
               if (playlist != null) {
                  final Intent loadedIntent = new Intent();
                  loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // currentPlaylist is replaced before the broadcast, so receivers calling
                  // getCurrentPlaylist see the new playlist.
                  currentPlaylist = playlist;
                  loadedIntent.putExtra(EXTRA_FILENAME, filename);
                  loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  this.broadcaster.sendBroadcast(loadedIntent);
               }
            } else {
               final Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Carries whatever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
               // still LOADING when the loader reported failure without throwing.
               notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
               notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
               this.broadcaster.sendBroadcast(notLoadedIntent);
            }
         } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
         }
      } else if (ACTION_EXPAND.equals(action)) {
         setStatus(PlaylistStatus.EXPANDING);
         boolean saveAfterExpanding = false;
         final Playlist playlist;
         if (currentPlaylist != null) {
            playlist = currentPlaylist;
         } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         final String id = playlist.id;
         // All four resource ids default to 0. getStringArray throws Resources.NotFoundException
         // for an id that does not exist, so callers must supply every one.
         final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
         final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // A null filename also passes this test, so the save flag may be read; savePlaylist then
         // reports ERROR_SAVING for the null name.
         if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
         }
         Playlist expandedPlaylist = null;
         // This only checks for cancellation before expanding starts. A cancel during expansion is
         // seen through expander.isCancelled afterwards.
         if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
         } else if (playlist != null) {
            final Resources resources = this.getResources();
            if (resources != null) {
               expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
               if (expander != null) {
                  final String[] filesArray = resources.getStringArray(filesResId);
                  final String[] titlesArray = resources.getStringArray(titlesResId);
                  final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                  final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                  expander.author = playlist.author;
                  expander.link = playlist.link;
                  expander.description = playlist.description;
                  expander.coverArt = playlist.coverArt;
                  expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();   
               }               
            }
         }
         // Cancellation is checked before the result, so a cancelled expansion is never broadcast
         // as EXPANDED.
         if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
         } else {
            if (expandedPlaylist != null) {
               setStatus(PlaylistStatus.EXPANDED);
               // The service gets the expanded playlist; currentPlaylist is switched to it just
               // after.
               AudioService.onPlaylistExpanded(expandedPlaylist);
               if (expandedPlaylist != null) {
                  final Intent expandedIntent = new Intent();
                  expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = expandedPlaylist;
                  expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                  this.broadcaster.sendBroadcast(expandedIntent);
               }
               // Saving uses the expanded playlist and the intent's filename, so status moves from
               // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
               if (saveAfterExpanding) {
                  savePlaylist(expandedPlaylist, filename);
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, id);
            }
         }
      } else if (ACTION_SAVE.equals(action)) {
         setStatus(PlaylistStatus.SAVING);
         final String filename = intent.getStringExtra(Audio471545_PlaylistManager.EXTRA_FILENAME);
         // SAVE writes whatever currentPlaylist holds at this moment; a null playlist ends in
         // ERROR_SAVING.
         final Playlist playlist = currentPlaylist;       
         savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) { // handled in onStartCommand
      }
   }
   
   /**
    * The extras report the status field as it is when this is called, so each caller sets the
    * status first. The filename and id extras are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      final Intent errorIntent = new Intent();
      errorIntent.setAction(BROADCAST_ERROR);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         errorIntent.putExtra(EXTRA_FILENAME, filename);   
      }
      if (playlistId != null) {
         errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      this.broadcaster.sendBroadcast(errorIntent);
   }
   
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {  
         try {
            // The clock is read before loading, so a slow read does not make the file look older.
            // Example: with the one-day default (86,400,000 ms), a file stamped 90,000,000 ms
            // earlier is STALE. A timestamp in the future gives a negative difference and is also
            // treated as STALE.
            long currentTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) { 
               long diffMillisec = currentTimeMillis - loader.timestamp;
               if (maxAgeMillisecs > 0 && (diffMillisec < 0 || diffMillisec > maxAgeMillisecs)) {
                  // Saved playlist is older than allowed
                  setStatus(PlaylistStatus.STALE);
                  return null;
               }
               // A cancelled or failed load skips this block and returns null with status still
               // LOADING.
               playlist = loader.toPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               // AudioService receives the playlist before onHandleIntent publishes it and
               // broadcasts PLAYLIST_LOADED.
               AudioService.onPlaylistLoaded(playlist);
            }
         } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }
   
   private void savePlaylist(Playlist playlist, String filename) {
      final Intent savedIntent = new Intent();
      
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);         
         return;
      }
      setStatus(PlaylistStatus.SAVING);
      
      // Saving replaces the loader field, and because status is SAVING, onDestroy leaves this
      // loader alone.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcaster.sendBroadcast(savedIntent);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }   
      }
   }
}
