/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * volatile field and in shared preferences, so the static isExpanding-style checks can read
 * progress from any context. A successful load stores the playlist in the static currentPlaylist
 * inside broadcastPlaylistLoaded, and expand and save then read that static field, so a load or
 * setCurrentPlaylist must come first. Cancel requests are handled in onStartCommand on the main
 * thread, outside the request queue, by marking the loader, the expander and the cancelled flag
 * that the worker checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio471550_PlaylistManager extends IntentService {

	/**
	 * Last value passed to setStatus; volatile because onHandleIntent writes it on the worker
	 * thread while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and every save; the main thread may mark it cancelled through its
	 * state field while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by an ACTION_CANCEL request and never cleared in this class, so once set it reports
	 * every later load on this instance as cancelled and ends every later expand early.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it is shared by every instance in the process; the two broadcast-success methods
	 * and setCurrentPlaylist write it, while expand and save read it.
	 */
	private static Playlist currentPlaylist;

	static final String ACTION_PREFIX = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471550.PlaylistManager.";
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public static final String BROADCAST_PLAYLIST_LOADED          = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED      = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED        = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED           = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_MANAGER_ERROR   = ACTION_PREFIX + "broadcast.ERROR";

	public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_PREFIX = "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME                  = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS         = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS                    = EXTRA_PREFIX + "STATUS";

	public static final String PREFS_NAME               = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471550.PlaylistManager";
	public static final String PREFS_KEY_STATUS         = "STATUS";

	public Audio471550_PlaylistManager() {
		super("Audio471550_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
	 * accepted; without this extra the handler falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio471550_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this in-process manager, so only receivers
		// registered with LocalBroadcastManager in the same app receive them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop a loader that is still working unless saving,
		// and cancel any running expansion.
		if (status != PlaylistStatus.SAVING) {
			// While status is SAVING this field holds the loader created by savePlaylist, so the
			// check above leaves a save in progress untouched.
			if (loader != null) {
				if(loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because onStartCommand runs right away on
			// the main thread, while queued requests wait behind the running one; the flags set
			// here are what the worker later tests.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; 0, as createLoadIntent sends, disables the age
				// check.
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// For a null or empty name the error broadcast carries only EXTRA_STATUS, because
				// broadcastError skips a null filename.
				if (filename != null && !"".equals(filename)) {
					// Null when the file is stale, missing or unreadable, or when the loader
					// reports cancellation or failure; loadPlaylist leaves the matching status, or
					// LOADING for a loader failure, for the not-loaded broadcast to report.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Report cancellation if loading or expanding was cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Cancellation wins even when a playlist came back, so CANCELLED_LOADING
						// replaces a FRESH status already stored.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// This case could happen if playlist
						// was not found or is too old.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always works on the static playlist; if none has been loaded or set,
				// the branch at the end reports ERROR_EXPANDING with no filename or id.
				Playlist targetPlaylist = currentPlaylist;
				if (targetPlaylist != null) {
					String targetPlaylistId = targetPlaylist.id;

					// Callers must supply all four array ids; a missing one defaults to 0, which
					// is not a valid resource id, so getStringArray would throw
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean startSaving =
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Only save afterwards when a non-empty filename was given.
					if ("".equals(filename) == false && startSaving == true) {
						// For example, SAVE_AFTER_EXPANDING true with "list" gives true, and with
						// "" gives false; a null filename also passes, and savePlaylist then
						// reports ERROR_SAVING.
						startSaving = true;
					} else {
						startSaving = false;
					}
					Playlist newPlaylist = null;

					// Cancelled flag could be set by onStartCommand() cancel action above.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, targetPlaylist.id);
						return;
					} else {
						if (targetPlaylist != null) {
							// Expand Playlist.
							Resources resources = getResources();
							if (resources != null) {
								// The expander gets only id and name here; the remaining metadata
								// is copied onto it below before expand runs.
								expander = new Playlist.PlaylistExpander(targetPlaylist.id, targetPlaylist.name);
								if (expander != null) {
									final String[] fileArray = resources.getStringArray(filesResId);
									final String[] titleArray = resources.getStringArray(titlesResId);
									final String[] descriptionArray = resources.getStringArray(descriptionsResId);
									final String[] trackTypeArray = resources.getStringArray(trackTypesResId);
									// Copy overall playlist metadata before expanding.
									expander.description = targetPlaylist.description;
									expander.genre = targetPlaylist.genre;
									expander.author = targetPlaylist.author;
									expander.coverArt = targetPlaylist.coverArt;
									newPlaylist =
											expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
								}
							}
						}
					}
					// A cancel that arrives while expand is running ends here; newPlaylist is then
					// dropped and currentPlaylist keeps the old playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, targetPlaylistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The service, the broadcast and currentPlaylist all get the new
							// playlist.
							AudioService.onPlaylistExpanded(newPlaylist);
							broadcastPlaylistExpanded(newPlaylist);
							if (startSaving) {
								// Saving runs on the same worker thread right after the broadcast,
								// so status goes EXPANDED, then SAVING, then SAVED or
								// ERROR_SAVING.
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, targetPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded, expanded or set; a null playlist or
				// empty filename becomes ERROR_SAVING inside savePlaylist.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * Age is now minus the loader's timestamp; with maxAge 86,400,000 (one day), a file written
	 * 90,000,000 ms ago is STALE and null is returned, and a negative age also counts as stale.
	 * Only a fresh playlist is converted and returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
			    // Read before load() so the time spent reading the file is not counted in the
			    // playlist's age.
			    final long currentTimeMillisec = System.currentTimeMillis();
			    // Open the playlist file.
				loader.load(this, filename);
			    if (loader.isCancelled() || loader.isFailed()) {
			        // If loading was cancelled or failed,
			        // then do nothing.
			    } else {
			    	final long playlistAgeMillisecs =
			        		currentTimeMillisec - loader.timestamp;
				    if (maxAgeMillisecs > 0 && 
				    		(playlistAgeMillisecs < 0 || 
				    		playlistAgeMillisecs > maxAgeMillisecs)) {
				    	setStatus(PlaylistStatus.STALE);
				    } else {
						// Fresh playlists go to AudioService here; currentPlaylist is set later,
						// by broadcastPlaylistLoaded.
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Hand it to the audio service.
						AudioService.onPlaylistLoaded(playlist);
				    }
				}
			} catch (FileNotFoundException ex) {
				// Caught before IOException, its superclass; NOT_FOUND leads the caller to send
				// the not-loaded broadcast instead of an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves a playlist to the given file and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader takes over the shared field, so a cancel request can mark it, while
			// onDestroy leaves it alone as long as status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Broadcast methods read this.status, so callers set the status before broadcasting. commit()
	 * writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
			String statusString = settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	/**
	 * Tells you if service is currently expanding a playlist.
	 * 
	 * @param context	context used to read the stored status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Tells you if service is currently loading a playlist or expanding one.
	 * 
	 * @param context	context used to read the stored status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// These checks read only the last stored status, which stays LOADING or EXPANDING if the
		// process ends before the task finishes.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tells you if service is currently saving a playlist or expanding one.
	 * 
	 * @param context	context used to read the stored status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Storing the playlist here is what lets later expand and save requests find it; a
			// null playlist sends nothing and leaves currentPlaylist unchanged.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts error when playlist was not loaded.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why loading failed, for example STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the loaded one as the target of later expand and save
			// requests.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Null arguments are left out of the intent, so receivers must allow either extra to be
	 * absent; EXTRA_STATUS is always present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets callers supply the playlist for expand and save without running a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio471550_PlaylistManager.currentPlaylist = playlist;
	}
}
