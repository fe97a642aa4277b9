/*
 * Loads, expands and saves playlists on the IntentService worker thread. A LOAD intent reads a
 * file through a loader and checks its age. EXPAND adds tracks from string-array resources to the
 * last playlist and can save the result, and SAVE writes the last playlist to a file. Each step
 * records its status in a volatile field and in private shared preferences, so the static
 * readStatus helpers can report it to other components. Results go out as local broadcasts, and a
 * successful playlist is kept in a static field for the next EXPAND or SAVE. A CANCEL intent is
 * caught in onStartCommand on the main thread, before queuing.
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
 * This class is responsible for the low level logic underlying
 * loading, saving, and expansion of playlists.
 */
public class Audio471554_PlaylistManager extends IntentService {

	/**
	 * Mirrors the persisted STATUS value; broadcasts read this field, so it must be set before
	 * each broadcast is built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy touch loader and expander on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance that set it; EXPAND and SAVE read it as input,
	 * and a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist lastPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio471554_PlaylistManager() {
		super("Audio471554_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.";
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status, so callers need only a context, not a reference to the running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));		
	}
	
	/**
	 * Returns UNKNOWN until setStatus has written a STATUS key; otherwise it parses the stored
	 * enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences storage = context.getSharedPreferences("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager", Context.MODE_PRIVATE);
		if (storage != null) {
			if (storage.contains("STATUS")) {
				status = PlaylistStatus.valueOf(storage.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}			
		}
		return status;
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences storage = getSharedPreferences("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager", Context.MODE_PRIVATE);
		if (storage != null) {
			final SharedPreferences.Editor editor = storage.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A pending or running load is cancelled unless a save is under way, so a save started through
	 * savePlaylist's loader can finish; an active expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;   	    	
				}    	
			}			
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();	    	
			}    	
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename 				= intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent, but createLoadIntent passes 0,
				// which loadPlaylist treats as no age limit.
				final long maxAgeMilliSeconds 		= intent.getLongExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
				// A cancel from the flag, the loader or the expander all end the load as
				// CANCELLED_LOADING, even if a playlist was built.
				if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Status here holds the reason set by loadPlaylist: STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING when the loader reported failure.
				if (playlist == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so receivers can fetch the
						// playlist through getLastPlaylist.
						setLastPlaylist(playlist); 

						broadcastIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}				
				}
			} else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				final Playlist basePlaylist = Audio471554_PlaylistManager.getLastPlaylist();
				// Expansion needs a playlist from an earlier LOAD or EXPAND; without one the
				// branch ends as ERROR_EXPANDING with no id.
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
					return;
				}
				playlistId = basePlaylist.id;				
				// Four parallel string-array resource ids that describe the tracks to add.
				final int filesResId = intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME");
				// The flag is ignored for an empty filename; a null filename with the flag set
				// still reaches savePlaylist, which reports ERROR_SAVING.
				final boolean saveAfter = (("".equals(filename) == false) && (intent.getBooleanExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The expander gets the base playlist's arrays along with the resource
							// arrays passed to expand().
							expander.basePlaylistFilePaths = basePlaylist.filePaths;
							expander.basePlaylistTitles = basePlaylist.titles;
							expander.basePlaylistDescriptions = basePlaylist.descriptions;
							expander.basePlaylistTrackTypes = basePlaylist.trackTypes;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel on the expander takes precedence over a built playlist, so no
				// PLAYLIST_EXPANDED broadcast follows a cancel.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service gets the expanded playlist, which also replaces lastPlaylist
					// just below.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						setLastPlaylist(playlist); 
						broadcastIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving moves status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING,
					// with its own broadcast.
					if (saveAfter) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);					
				}
			} else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever LOAD or EXPAND last produced; a null playlist or filename ends as
				// ERROR_SAVING.
				final Playlist playlist = Audio471554_PlaylistManager.getLastPlaylist();
				final String filename = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the load succeeds and passes the age check. Status ends as
	 * FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING on a cancelled or failed load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		// Assigned to the field so onStartCommand and onDestroy can cancel this load from another
		// thread.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The timestamp is taken before load() runs, so the time spent loading is not
				// counted against the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ((loader.isCancelled()) || (loader.isFailed())) {
					// do nothing
				} else {
					final long age = now - loader.timestamp;
					// A negative age means timestamp lies after the current clock reading. It is
					// treated as stale along with anything older than the limit. With a limit of
					// 86400000 ms and timestamp 90000000 ms before now, the age exceeds the limit,
					// the result is STALE and null is returned.
					if ((maxAgeMilliSeconds > 0) && ((age < 0) || (age > maxAgeMilliSeconds))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Called before the PLAYLIST_LOADED broadcast is sent in onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so receivers can tell absence apart from a
				// read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader that replaces the field, which is why onDestroy leaves
	 * the loader alone while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (("".equals(filename) == false))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Success returns here; an IOException and any rejected argument fall through to
				// the ERROR_SAVING broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status extra comes from the field, so callers set the error status first; filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {    	
		if (intent != null) {
			final String action = intent.getAction();
            if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
                if (loader != null) {
            		// Setting the state directly marks the load cancelled; loadPlaylist's
            		// isCancelled check after load() then returns null.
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

	/**
	 * Builds a LOAD intent with a maximum age of 0, so any saved file loads regardless of its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.Audio471554.PlaylistManager.action.LOAD", null, context, Audio471554_PlaylistManager.class);
		intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
}
