/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts that carry the filename, playlist id or status
 * name as extras. Each step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so other components can poll progress through readStatus and its helpers
 * without binding to the service. The last loaded or expanded playlist is kept in a static field
 * that expand and save read, so an expand or save needs a prior load or a setCurrentPlaylist call.
 * A cancel intent is handled in onStartCommand on the main thread, where it flags the active
 * loader or expander while the worker is still busy.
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

public class Audio471553_PlaylistManager extends IntentService {
	/**
	 * IntentService requires a no-argument constructor; the name passed to super names its worker
	 * thread.
	 */
	public Audio471553_PlaylistManager() {
		super("Audio471553_PlaylistManager");
	}
	
	/**
	 * Name of the private preferences file that holds the status under KEY_STATUS; the action and
	 * broadcast names below start with this name plus a dot, while the extra keys do not.
	 */
	private static final String PREFS_NAME = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Returns the prefix of this manager's actions and broadcasts, which is the preferences name
	 * with a trailing dot.
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}
	
	public static final String ACTION_LOAD   = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE   = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED      = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED    = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED       = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR                = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471553.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_STATUS                   = "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME                 = "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS        = "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_TRACK_TYPES_RES_ID       = "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID             = "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID            = "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID              = "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL; it is checked after a load and before an expand, where it turns
	 * the result into a CANCELLED status.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Max age 0 turns off the staleness check, because loadPlaylist applies it only when maxAge >
	 * 0, so a saved file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio471553_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Returns UNKNOWN when nothing has been stored; the stored string is parsed with valueOf,
	 * which throws IllegalArgumentException for a name that is not a PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	/**
	 * These helpers read preferences rather than the field, so they work from any context, even
	 * with no service instance running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any intent reaches onHandleIntent, and every
		// broadcast goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is intercepted before queuing, since onHandleIntent runs intents serially and
			// would only see it after the running load or expand finished; the intent still goes
			// to super, and onHandleIntent has no branch for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// A loader is cancelled by writing its state directly, while the expander exposes
				// cancel().
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A save in progress is not interrupted: savePlaylist stores its loader in the same field, and
	 * the loader is cancelled only when status is not SAVING.
	 */
	@Override
	public void onDestroy() {
		// Cancel any ongoing load or expand
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename skips loading and sends ERROR with status
				// ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals overrides the load result, even a playlist
					// that loaded successfully.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the current one only on success.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						// Reached when loadPlaylist returned null without a cancel; the status
						// extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
						// LOADING when the loader itself reported failure.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandingPlaylist = currentPlaylist;
				if (expandingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist expandedPlaylist = null;
					String playlistId = expandingPlaylist.id;
					String[] newTrackTypes = null;
					String[] newFilenames = null;
					String[] newTitles = null;
					String[] newDescriptions = null;
					// The resource ids default to 0 when the extras are absent, and getStringArray
					// throws Resources.NotFoundException for id 0, so callers must supply all
					// four.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding is forced off for an empty filename; a null filename
					// keeps the flag as given, and savePlaylist then reports ERROR_SAVING.
					boolean savePlaylistAfterExpanding = "".equals(expandedPlaylistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion starts ends the request with
					// CANCELLED_EXPANDING and the original playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						return;
					} else if (expandingPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the current playlist's id and name and
							// copies its description, cover art, author and category before
							// expand() receives the four parallel arrays.
							expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);
							if (expander != null) {
								newFilenames = res.getStringArray(filesResId);
								newTitles = res.getStringArray(titlesResId);
								newDescriptions = res.getStringArray(descriptionsResId);
								newTrackTypes = res.getStringArray(trackTypesResId);
								expander.description = expandingPlaylist.description;
								expander.coverArt = expandingPlaylist.coverArt;
								expander.author = expandingPlaylist.author;
								expander.category = expandingPlaylist.category;
								expandedPlaylist = expander.expand(newFilenames, newTitles, newDescriptions, newTrackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancel during expand() discards the expanded
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast is sent and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// The save runs inline on this worker thread, so the EXPANDED broadcast
						// always precedes the SAVED or ERROR broadcast from the save.
						if (savePlaylistAfterExpanding) {
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; savePlaylist sets SAVING again and handles a
				// null playlist or filename.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Writes the field first, then commits synchronously, so a readStatus call made after this
	 * returns already sees the new value, including calls from receivers of the broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(KEY_STATUS, status.name());
			editor.commit();
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed or was cancelled;
	 * the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Returns null for every outcome except success and leaves the reason in status. Example: with
	 * maxAge one day (86,400,000 ms) and a file 30 hours old, age is 108,000,000 > maxAge, so
	 * status becomes STALE; a timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) { return playlist; }
		// FileNotFoundException is caught before its superclass IOException, so a missing file
		// gives NOT_FOUND rather than ERROR_LOADING.
		try {
			// Taken before load, so the time spent reading does not count toward the file's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) { return playlist; } // Cancelled or failed, so no playlist is returned
			long modified = loader.timestamp;
			long age = now - modified;
			if (maxAge > 0 && (age < 0 || age > maxAge)) { setStatus(PlaylistStatus.STALE); return playlist; } // Saved playlist is stale so abort load
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told of the playlist before onHandleIntent sends the LOADED
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch(FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); return playlist; }
		catch(IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); return playlist; }
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader stored in the shared loader field and writes it to the
	 * file, then broadcasts SAVED or ERROR with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(savedIntent);
			} catch (IOException e) { 
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
}
