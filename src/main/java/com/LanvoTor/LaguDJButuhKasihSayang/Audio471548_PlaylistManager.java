/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one queued intent
 * at a time. It writes each stage's status to shared preferences and reports each outcome as a
 * local broadcast. A cancel intent is handled in onStartCommand on the main thread, so it can
 * reach a loader or expander that onHandleIntent is still running. A successful load stores its
 * result in the static lastPlaylist. Expand and save both read that value, so they only do useful
 * work after a load or after setLastPlaylist. Other components check progress through the static
 * status readers, because the service instance itself is short-lived.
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

public class Audio471548_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds nothing but the status name under PREFS_STATUS, so the status
	 * outlives the service instance.
	 */
	private static final String PREFS_NAME = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471548.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Prefix for the action and broadcast strings; senders and receivers must use the public
	 * constants built from it.
	 */
	private final static String PREFIX = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471548.PlaylistManager.";
	// Extras use a prefix without the "Audio471548." part
	private final static String EXTRA_PREFIX = "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	public final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Static so it outlives the service instance. A successful load or expand writes it, and so
	 * does setLastPlaylist; expand and save read it.
	 */
	private static Playlist lastPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent. Once it is true, every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	public Audio471548_PlaylistManager() {
		super(Audio471548_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

		PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			String statusName = prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name());
			resultStatus = PlaylistStatus.valueOf(statusName);
		}

		return resultStatus;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept a stored playlist of any age, unlike the
	 * one-day default used when the extra is absent.
	 */
	static Intent newLoadIntent(final Context context, String fileName) {

		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio471548_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * commit writes synchronously, so the static readers see the new status as soon as this
	 * returns, at the cost of blocking the calling thread.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {

			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The current status name travels with the error, so a receiver can tell which stage failed;
	 * the file name and playlist id are added only when non-null.
	 */
	private void broadcastError(final String fileName,
			final String playlistId) {

		Intent intent = new Intent();
		intent.setAction(Audio471548_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio471548_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(Audio471548_PlaylistManager.EXTRA_FILENAME,
					fileName);
		}
		if (playlistId != null) {
			intent.putExtra(Audio471548_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static void setLastPlaylist(Playlist playlist) {
		Audio471548_PlaylistManager.lastPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While a save is in progress the loader is left alone; otherwise an active load is marked
	 * cancelled and an active expander is cancelled before teardown.
	 */
	@Override
	public void onDestroy() {

		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns null, and leaves the status at LOADING, when the loader ends cancelled or failed.
	 * Age is measured from the moment before loading: with a one-day limit of 86400000 ms and a
	 * stored timestamp two days old, the age is 172800000, which exceeds the limit, so the status
	 * becomes STALE and the result is null. A negative age, meaning a future timestamp, is also
	 * rejected unless the limit is 0 or less.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist result = null;

		// The loader is kept in the field so that onStartCommand and onDestroy can cancel it.
		if ((loader = new Playlist.PlaylistLoader()) != null) {

			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageInMillisecs = (now - loader.timestamp);
					// A non-positive maximum age accepts any stored playlist
					if (maxAgeMillisecs <= 0L
							|| (ageInMillisecs >= 0L && ageInMillisecs <= maxAgeMillisecs)) {

						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ignored) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * A null playlist or a null or empty file name skips the write and goes straight to
	 * ERROR_SAVING plus an error broadcast; an IOException from the write ends the same way.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {

		boolean saved = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {

			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field with one that wraps the playlist. onDestroy then
			// leaves it alone because the status is SAVING.
			if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {

				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					saved = true;

					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intent);

				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Runs on the worker thread; branches by action, and every branch ends by setting a status and
	 * usually sending a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				String fileName = null;
				long maxAgeMillisecs;

				// LOADING is set before the file name is checked, so isLoadingOrExpanding is
				// already true while validation and the load run.
				setStatus(PlaylistStatus.LOADING);

				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				if (fileName != null && !"".equals(fileName)) {

					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

					// Cancellation wins over any loaded result. An expander left cancelled by an
					// earlier expand in this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);

					} else {

						if (playlist != null) {
							if (playlist != null) {

								Intent loadBroadcastIntent = new Intent();
								loadBroadcastIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								loadBroadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// lastPlaylist is updated before the broadcast goes out, so a
								// receiver calling getLastPlaylist gets this playlist.
								lastPlaylist = playlist;
								loadBroadcastIntent.putExtra(EXTRA_FILENAME,
										fileName);
								loadBroadcastIntent.putExtra(
										EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager
										.sendBroadcast(loadBroadcastIntent);
							}
						} else {

							// This covers STALE, NOT_FOUND, ERROR_LOADING, and a failed loader
							// that left the status at LOADING; EXTRA_STATUS tells them apart.
							Intent loadBroadcastIntent = new Intent();
							loadBroadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadBroadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							loadBroadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							loadBroadcastIntent.putExtra(EXTRA_FILENAME,
									fileName);
							broadcastManager
									.sendBroadcast(loadBroadcastIntent);
						}
					}
				} else {
					// Reached when the file name extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				Playlist basePlaylist = null;
				Playlist expandedPlaylist = null;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				String fileName = null;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				boolean saveToo = false;

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs an existing playlist; without one, the only result is
				// ERROR_EXPANDING.
				if ((basePlaylist = lastPlaylist) != null) {

					String playlistId = basePlaylist.id;

					// Each of the four array ids must be supplied, because a missing one reads as
					// 0 and getStringArray rejects 0 with Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					saveToo = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off. A null file name leaves saveToo
					// unchanged, and savePlaylist then reports ERROR_SAVING.
					if ("".equals(fileName)) {
						saveToo = false;
					}

					// A cancel that arrived before this point stops the work before any resources
					// are read.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;

					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {

							// The expander is stored in the field so cancel can reach it, and it
							// copies the base playlist's metadata so the expanded playlist keeps
							// it.
							expander = new Playlist.PlaylistExpander(
									basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res
										.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								expander.description = basePlaylist.description;
								expander.details = basePlaylist.details;
								expander.source = basePlaylist.source;
								expander.extras = basePlaylist.extras;
								expandedPlaylist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expansion throws away whatever was built.
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else {
						if (expandedPlaylist != null) {

							// AudioService is told first, then lastPlaylist is replaced, so a
							// later save or expand works on the expanded playlist.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {

								final Intent expandedIntent = new Intent();
								expandedIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								lastPlaylist = expandedPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(
										expandedIntent);
							}

							// Saving here runs inside the same intent, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveToo) {
								savePlaylist(expandedPlaylist, fileName);
							}

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {

				String fileName = null;
				setStatus(PlaylistStatus.SAVING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever lastPlaylist holds; when nothing has been loaded, it is null and
				// the save reports ERROR_SAVING.
				savePlaylist(lastPlaylist, fileName);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while onHandleIntent is still busy. The cancel intent is still passed to super and
	 * reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
