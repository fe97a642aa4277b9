/*
 * Tracks downloaded audio URIs in per-file AudioCacheMap instances, held in a static registry with
 * one of them active at a time. Requests arrive as started intents or as direct calls through the
 * binder, and the work is handed by intent to FileDownloader, AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater. Their replies come back as local broadcasts to four inner receivers.
 * These update the active map, re-broadcast under this service's own actions, and lower the
 * counter that keeps the service in the foreground during downloads. File-name fields pair each
 * request with its reply, and lastChangeTime against lastSaveTime decides whether a save is due.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binding returns a ServiceBinder around this instance, so bound clients call the public final
 * methods directly, while started intents are dispatched by action in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheLoader {

	/**
	 * Assigned in onCreate; every receiver registration and every outgoing broadcast in this class
	 * goes through this app-local manager, so nothing here can broadcast before onCreate has run.
	 */
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the file whose AudioCacheLoader request is outstanding; loadFile skips a repeat
	 * request for the same name, and the loader receiver resets it to empty when a matching reply
	 * arrives.
	 */
	private String loadingFileName;
	/**
	 * Checked after each save outcome: a non-empty value is then passed to loadFile and reset to
	 * empty; loadFile and a LOADED reply for the same name also clear it.
	 */
	private String pendingFileName = "";
	/**
	 * Name of the file the active cacheMap belongs to; empty means no file has been chosen yet,
	 * which makes setCurrentFile merge the items gathered so far into the first file's map.
	 */
	private String currentFileName = "";
	/**
	 * Name of the save in flight; startSaver drops a second request for the same name until the
	 * saver receiver resets this to empty on SAVED, CANCELLED or ERROR.
	 */
	private String savingFileName;
	/**
	 * Stamped by every status change and by loads; hasChanged compares it with lastSaveTime, so a
	 * change at 1000 after a save at 900 makes a save due.
	 */
	private long lastChangeTime;
	/**
	 * Set only when a SAVED reply matching savingFileName arrives, which makes hasChanged false
	 * until the next status change.
	 */
	private long lastSaveTime;

	//mapas de cache registrados por nome de arquivo
	private static Map<String, AudioCacheMap> caches;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private int activeDownloads; //quantas versoes de notification por causa de foreground service
	/**
	 * URIs with a download in flight; created lazily by markPending and set back to null once
	 * emptied, so every reader goes through isPending or checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
	 */
	private CacheLoader.StatusListener externalListener;
	/**
	 * Installed as the delete listener on every map that becomes active; turns a delete outcome
	 * into a DELETED broadcast, or into an ERROR broadcast that carries a localized message with
	 * the path.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String cacheKey, String path, boolean reallyDeleted) {
			if (reallyDeleted) {
				broadcastDeleted(cacheKey, path);
			} else {
				String errorMessage = getString(R.string.unable_to_delete_file, path);
				broadcastErrorMessage(cacheKey, errorMessage);
			}
		}
	};
	/**
	 * Created with the instance, replaced by switchToFile and by a merge-and-delete load, and set
	 * to null in onDestroy, which is why the public accessors below test it for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener); //ponteiro para map que esta em uso agora
	/**
	 * Attached to every map that becomes active. It stamps lastChangeTime first so that
	 * saveIfChanged sees the change, then broadcasts the state's enum name together with the key.
	 */
	private CacheLoader.StatusListener statusListener = new CacheLoader.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcastIntent);

			if (externalListener != null) {
				externalListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Keyed by file name: a null map removes that name's entry, and a null or empty name is
	 * ignored. The registry is created on first registration as a ConcurrentHashMap and is static,
	 * so it outlives any one service instance.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap map) {
		if (fileName == null || fileName.length() == 0) {
			return;
		}
		if (caches == null) {
			caches = new ConcurrentHashMap<>();
		}
		if (caches != null) {
			if (map != null) {
				caches.put(fileName, map);
			} else {
				caches.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any map has been registered, or when nothing
	 * is registered under that name.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (caches != null) {
				return caches.get(fileName);
			}
		}
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; on older versions the channel id given to
		// the builder is not used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final String channelId = "audio_cache";
			String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Swaps out the shared EMPTY placeholder so that the listener attached next goes onto a
		// map owned by this service.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}

		cacheMap.statusListener = statusListener;

		// One receiver handles all five FileDownloader outcomes; the category matches the
		// CATEGORY_DEFAULT that the outgoing intents in this class add.
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.LanvoTor.LaguDJButuhKasihSayang.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	/**
	 * If no map is registered for fileName, a new map is made; with load set, the old map's items
	 * are merged into it, and it is registered and then read through loadFile. If a map is
	 * registered, it gets this service's listeners and, with load set, absorbs the current map's
	 * items. load is true when leaving the no-file state and after a LOADED reply for the current
	 * file.
	 */
	private void switchToFile(String fileName, boolean load) {
		AudioCacheMap newMap = getCacheMap(fileName);
		if (newMap == null) {
			AudioCacheMap oldMap = cacheMap;
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusListener;
			if (load && oldMap != null) { //itens baixados antes de escolher o arquivo
				cacheMap.mergeFrom(oldMap);
			}
			registerCacheMap(fileName, cacheMap);
			loadFile(fileName);
		} else {
			newMap.deleteListener = mapListener;
			newMap.statusListener = statusListener;
			if (load && cacheMap != null && newMap != cacheMap) { //já tinha itens baixados antes - unificar
				newMap.mergeFrom(cacheMap);
			}
			cacheMap = newMap;
		}
		currentFileName = fileName;
	}

	/**
	 * fileName must be non-null, since length() is called on it; an empty name does nothing and
	 * the same name returns at once. Example: current "a", call with "b": the map is registered
	 * and saved under "a", then switchToFile("b", false) gives "b" a map that does not include the
	 * items of "a". If cacheMap is null, it goes straight to switchToFile without merging.
	 */
	public final void setCurrentFile(String fileName) {
		if (fileName.length() > 0) {
			if (cacheMap != null) {
				if (fileName.equals(currentFileName)) {
					return;
				} else if (currentFileName == null || currentFileName.length() <= 0) {
					switchToFile(fileName, true);
					return;
				} else {
					registerCacheMap(currentFileName, cacheMap);
					saveCache(currentFileName);
				}
			}
			switchToFile(fileName, false);
		}
	}

	/**
	 * This and the accessors down to getCachedPath forward to the active map and fall back when
	 * cacheMap is null: no-op, false, CacheItem.empty() or an empty string.
	 */
	public final void setProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	public final void setStatus(String key, CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setState(key, state);
		}
	}

	public final void setUpdated(String key, boolean updated) {
		if (cacheMap != null) {
			cacheMap.setUpdated(key, updated);
		}
	}

	public final boolean hasEntry(String uri) {
		if (cacheMap != null) {
			return cacheMap.hasEntry(uri);
		}
		return false;
	}

	/**
	 * Consults only the map entry; download additionally checks that the stored file still exists
	 * before treating a URI as cached.
	 */
	public final boolean isDownloaded(String uri) {
		if (cacheMap != null) {
			return cacheMap.isCached(uri);
		}
		return false;
	}

	public final CacheItem getCacheItem(String uri) {
		if (cacheMap != null) {
			return cacheMap.getItem(uri);
		}
		return CacheItem.empty();
	}

	public final String getCachedPath(String uri) {
		if (cacheMap != null) {
			return cacheMap.getPath(uri);
		}
		return "";
	}

	/**
	 * Example: lastChangeTime 1500 and lastSaveTime 1200 gives true; once a SAVED reply stamps
	 * 1600, it gives false until the next change.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Runs from onDestroy and whenever activeDownloads drops to zero, so one save covers a batch
	 * of downloads.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			System.currentTimeMillis();
			saveCache(currentFileName);
		}
	}

	//solicita o salvamento do mapa ao AudioCacheSaver
	private void saveCache(String fileName) {
		// Passes the active map whatever the name is, so the call has to happen while cacheMap
		// still belongs to fileName; setCurrentFile calls it before switching.
		startSaver(fileName, cacheMap);
	}

	/**
	 * Registers the map under the name sent in the FILENAME extra before starting the saver. A
	 * null or empty name, a null map, or a name already being saved does nothing. ContextCompat
	 * uses startForegroundService from API 26 and startService below that.
	 */
	private void startSaver(String propertiesFile, AudioCacheMap map) {
		if (propertiesFile != null && propertiesFile.length() > 0) {
			if (map != null) {
				if (propertiesFile.equals(savingFileName)) {
					return;
				}
				Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				registerCacheMap(propertiesFile, map);
				intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILENAME", propertiesFile);
				savingFileName = propertiesFile;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a fresh binder that wraps this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.START")) {
			// nada a fazer
		} else if (action.equals("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null &&
			    currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChanged()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null &&
			    currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			loadFile(fileName);
		} else if (action.equals("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.SET_ITEM")) {
			// nada a fazer
		} else if (action.equals("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI"),
			         intent.getBooleanExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.OVERWRITE", false),
			         intent.getBooleanExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY", false),
			         intent.getParcelableExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * A repeat request for the name already loading is dropped; loadingFileName is set before the
	 * start so that the loader receiver can match the reply, and pendingFileName is cleared when
	 * it names this same file.
	 */
	final void loadFile(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (fileName.equals(loadingFileName)) {
				return;
			}
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			if (fileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	/**
	 * Skips files flagged through markNotFound, because they are missing or already merged, and
	 * skips the current file. The MERGE_AND_DELETE extra routes the reply to the merge branch of
	 * the loader receiver, and loadingFileName is left untouched, so a normal load is not blocked.
	 */
	public final void loadAndMerge(String fileName) {
		if (fileName.length() > 0) {
			boolean ignore = false;
			if (fileName.length() > 0) {
				SharedPreferences prefs = this.getSharedPreferences(
						AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
				if (prefs != null) {
					ignore = prefs.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!ignore) {
				if (!fileName.equals(currentFileName)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILENAME", fileName);
					intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or newly
	 * queued. It returns false when there is no map, the URI is null or empty, or the cache is
	 * disabled. overwrite only decides whether the cached-file shortcut is skipped. A map entry
	 * whose file has vanished falls through and is downloaded again.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(uri)) {
			return true;
		}
		if (cacheMap != null && uri != null && uri.length() > 0) {
			if (!overwrite && cacheMap.isCached(uri)) {
				String path = cacheMap.getPath(uri);
				if (new File(path).exists()) {
					cacheMap.setState(uri, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", uri);
					intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			if (CachePreferences.isCacheEnabled()) {
				Notification notification = getNotificationBuilder().setContentText("").build();
				// Each foreground start raises activeDownloads. The completion handlers lower it again,
				// and stopForeground only runs when it reaches zero, so the notification stays up while
				// any counted download is unfinished. A track already cached, or a request that
				// queues nothing, enters neither.
				++activeDownloads;
				startForeground(R.id.audio_download_notification, notification);
				cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
				// The directory has to exist before the downloader writes to the path built from
				// it on the next lines.
				File cacheDir = new File(cacheMap.getDirectory());
				cacheDir.mkdirs();
				// The target path is stored in the map before the download starts, so
				// getCachedPath and the FileDownloader request use the same value.
				String cachedPath = cacheMap.buildPath(uri);
				cacheMap.setPath(uri, cachedPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", uri);
				intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TO_PATH", cacheMap.getPath(uri));
				intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY", autoplay);
				// Tags the request with the file that is current now; FileDownloaderReceiver
				// compares this tag with currentFileName to decide whether the reply belongs to
				// the active map.
				intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.OVERWRITE", false);
				// Passed as a list so the downloader can reject a text/html reply, such as an
				// error page, instead of storing it as audio.
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(intent);
				// Marked after the start, so a second call for the same URI returns early through
				// isPending until a reply releases it.
				markPending(uri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true for any URI the map reports as cached, even when its path is empty. An existing
	 * file is deleted on a FileDeleteTask whose callback resets the entry to READY, clears its
	 * updated flag and broadcasts. A file that is already gone is reset right away without a
	 * broadcast. Returns false when the URI is not cached or the cache is disabled.
	 */
	public final boolean deleteCachedFile(String uri) {
		if (cacheMap != null && uri != null && uri.length() > 0 && CachePreferences.isCacheEnabled()) {
			if (cacheMap.isCached(uri)) {
				final String path = cacheMap.getPath(uri);
				if (path != null && path.length() > 0) {
					if (new File(path).exists()) {
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleteFinished(boolean reallyDeleted) {
								if (reallyDeleted) {
									cacheMap.setUpdated(uri, false);
									cacheMap.setState(uri, CacheItem.CacheState.READY);
									broadcastDeleted(uri, path);
								} else {
									String errorMessage = getString(R.string.unable_to_delete_file, path);
									broadcastErrorMessage(uri, errorMessage);
								}
							}
						}).execute(path);
						return true;
					} else {
						cacheMap.setUpdated(uri, false);
						cacheMap.setState(uri, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	public final boolean downloadWithoutAutoplay(String uri) {
		return download(uri, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING entries are cancelled; the outcome returns as a FileDownloader
	 * CANCELLED broadcast, which resets the state and releases the foreground counter.
	 */
	public final void cancelDownload(String uri) {
		if (cacheMap != null && uri != null && uri.length() > 0) {
			CacheItem.CacheState state = cacheMap.getState(uri);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.FileDownloader.action.CANCEL", null,
			                           getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", uri);
				intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	final void broadcastDownloaded(String uri, String newPath) {
		Intent intent = new Intent();
		intent.setAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", uri);
		intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TO_PATH", newPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String oldPath) {
		Intent intent = new Intent();
		intent.setAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", uri);
		intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TO_PATH", oldPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses the same ERROR action as broadcastErrorMessage, but with an empty FILE and no
	 * ERROR_MESSAGE, so listeners tell the two apart by whether a message is present.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * An ArraySet ignores duplicates, so a DOWNLOADING reply for a URI that download already
	 * marked adds no second entry.
	 */
	private void markPending(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Built once and reused, so a progress update changes only the text and the bar of the same
	 * ongoing, silent notification; its channel id matches the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * Static with an explicit Context so that the receivers can call it; it writes the "notfound_"
	 * flag that loadAndMerge reads from the same preferences file, and apply() stores it
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Only replies naming savingFileName are handled; others are dropped. Every handled outcome
	 * resets savingFileName so the same file can be saved again, then loads any pendingFileName.
	 * Only SAVED stamps lastSaveTime, so after a cancel or error hasChanged stays true and a later
	 * saveIfChanged retries.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) { //se nao for, descartar
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) { //se nao for, descartar
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) { //se nao for, descartar
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * For a merge-and-delete LOADED, the map registered for fileName absorbs the active items and
	 * becomes active under currentFileName, and the source file is then deleted, flagged and
	 * unregistered. A normal LOADED for the current file activates and merges through
	 * switchToFile. A LOADED for a file that is no longer current only releases loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName;
			if ("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				fileName = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					if (intent.getBooleanExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.MERGE_AND_DELETE", false)) {
						boolean ok = false;
						if (fileName != null && fileName.length() > 0) {
							// Merging the current file into itself is refused, so ok stays false
							// and no LOADED broadcast goes out.
							if (!fileName.equals(currentFileName)) {
								AudioCacheMap map = getCacheMap(fileName);
								if (map != null) {
									map.deleteListener = mapListener;
									map.statusListener = statusListener;
									if (map != cacheMap && cacheMap != null) {
										map.mergeFrom(cacheMap);
									}
									cacheMap = map;
									// The merged map now stands for the current file, so it is
									// registered under currentFileName; the old name is removed
									// further down.
									AudioCacheService.registerCacheMap(currentFileName, cacheMap); //garantindo inclusao do mapa
									File propertyFile = getFileStreamPath(fileName);
									String propertyPath = propertyFile.getAbsolutePath();
									if (propertyFile.exists()) {
										new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
											@Override
											public void onDeleteFinished(boolean reallyDeleted) {
												//resultado da remocao e ignorado
											}
										}).execute(propertyPath);
									}
									// Flagged so that later loadAndMerge calls for this name do
									// nothing, even though the delete result is not known yet.
									markNotFound(AudioCacheService.this, fileName);
									if (fileName != null && fileName.length() > 0) {
										if (caches != null) {
											caches.remove(fileName);
										}
										ok = true;
									}
								}
							} else {
								ok = false;
							}
						}
						if (ok) {
							lastChangeTime = System.currentTimeMillis(); //even not saving, lets mark as changed
							broadcastLoaded(fileName);
						}
					} else if (fileName.equals(currentFileName)) {
						// If no map is registered for this name, switchToFile creates one and
						// calls loadFile, which returns at once because loadingFileName still
						// matches; loadingFileName is cleared only afterwards.
						switchToFile(fileName, true);
						if (fileName.equals(pendingFileName)) {
							pendingFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					} else if (fileName.equals(loadingFileName)) { //outro arquivo virou o atual durante a carga
						loadingFileName = "";
					}
				}
			} else if ("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				fileName = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) { //se nao for, descartar
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				fileName = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.MERGE_AND_DELETE", false);
				// A missing merge source is flagged so it is not requested again; a missing normal
				// load raises the generic error only when it matches the outstanding request.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFileName)) { //se nao for, descartar
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				fileName = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.MERGE_AND_DELETE", false);
				// An error on a merge-and-delete load is dropped silently and the name is not
				// flagged, so loadAndMerge may request it again.
				if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) { //se nao for, descartar
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * that finished for a non-current file. The URI arrives as KEY and the file as PATH. SAVED
	 * sends the autoplay intent when the AUTOPLAY flag survived, and broadcasts DOWNLOADED. SAVED,
	 * CANCELLED and ERROR release a pending URI and lower activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fromUri;
			String toPath;
			if ("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				fromUri = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					toPath = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayPendingIntent =
								intent.getParcelableExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY_INTENT");
						if (autoplayPendingIntent != null) {
							try {
								autoplayPendingIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// Only a URI still pending counted toward activeDownloads here, so the counter
					// is lowered just for those; others still get the DOWNLOADED broadcast.
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0; //safety
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
			} else if ("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0; //safety
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0; //safety
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * isCurrent compares the file tag set by download with currentFileName. Each branch acts when
	 * the reply is for the current file or the active map already has the URI. A DOWNLOADED reply
	 * tagged with another file is also passed to AudioCacheUpdater. The five actions are
	 * exclusive, so the separate if for DOWNLOADING never overlaps the chain that follows.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);
			String url;
			boolean finish = false;
			if ("com.LanvoTor.LaguDJButuhKasihSayang.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				url = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrent || cacheMap.hasEntry(url)) {
						String toPath = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TO_PATH");
						cacheMap.setState(url, CacheItem.CacheState.DOWNLOADING);
						// Marks the URI as pending even when the download was not started through
						// download here, so later calls for it return early.
						markPending(url);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", url);
						downloadingIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if ("com.LanvoTor.LaguDJButuhKasihSayang.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				url = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrent || cacheMap.hasEntry(url)) {
						String toPath = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TO_PATH");
						// The updated flag is set before the state change, so STATUS_CHANGE
						// listeners that read the item already see it marked.
						cacheMap.setUpdated(url, true);
						cacheMap.setState(url, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayPendingIntent =
									intent.getParcelableExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY_INTENT");
							if (autoplayPendingIntent != null) {
								try {
									autoplayPendingIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}

						// A download started by this service counts toward activeDownloads through
						// its pending mark or its current-file tag; the pending entry is removed
						// whether or not it was counted.
						finish = isCurrent || isPending(url);
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(url, toPath);
						if (finish) {
							finish = true;
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0; //safety
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}

				//marca como baixado no mapa em memória
				if (!isCurrent) {
					// A reply tagged with another, non-empty file name is forwarded with all its
					// extras plus KEY, PATH and the file name, so AudioCacheUpdater can record it
					// in that file's map.
					String path = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TO_PATH");
					String key = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI");
					if (cacheFileName != null && !cacheFileName.isEmpty() && key != null &&
					    !key.isEmpty() && path != null && !path.isEmpty()) {
						Intent updaterIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheUpdater.action.SET_DOWNLOADED", null,
						                                  getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							updaterIntent.putExtras(intent.getExtras()); //para passar o autoplay, caso exista
							// An entry in the active map already had its autoplay intent sent above.
							if (cacheMap.hasEntry(key)) {
								updaterIntent.removeExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY");
							}
						}
						updaterIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUDIO_CACHE_FILENAME", cacheFileName);
						updaterIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.KEY", key);
						updaterIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			} else if ("com.LanvoTor.LaguDJButuhKasihSayang.FileDownloader.broadcast.PROGRESS".equals(action)) {
				url = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrent || cacheMap.hasEntry(url)) {
						// Byte counts are narrowed to int for the progress bar; Java narrowing
						// wraps values above 2147483647 to negative numbers.
						long progress = intent.getLongExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TO_PATH");
						String fileText = "";
						if (path != null) {
							fileText = path;
							// Shows only the file name: "/cache/audio/song.mp3" becomes
							// "song.mp3"; a backslash is tried when there is no slash, and a path
							// with neither is shown whole.
							int slash = fileText.lastIndexOf('/');
							if (slash < 0) {
								slash = fileText.lastIndexOf('\\');
							}
							if (slash >= 0) {
								fileText = fileText.substring(slash + 1);
							}
						}
						Notification notification = getNotificationBuilder().
								setContentText(fileText).setProgress((int) total, (int) progress, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.LanvoTor.LaguDJButuhKasihSayang.FileDownloader.broadcast.CANCELLED".equals(action)) {
				url = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrent || cacheMap.hasEntry(url)) {
						// The state is set to CANCELLED before the counter is released, so
						// listeners see the cancel even when this reply did not count toward
						// activeDownloads.
						cacheMap.setState(url, CacheItem.CacheState.CANCELLED);
						finish = isCurrent || isPending(url);
						if (finish) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(url);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0; //safety
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.LanvoTor.LaguDJButuhKasihSayang.FileDownloader.broadcast.ERROR".equals(action)) {
				url = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrent || cacheMap.hasEntry(url)) {
						// A downloader message is forwarded with the URI when present; otherwise
						// the generic ERROR broadcast goes out, which carries no URI.
						cacheMap.setState(url, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastErrorMessage(url, errorMessage);
						} else {
							broadcastError();
						}
						finish = isCurrent || isPending(url);
						if (finish) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(url);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0; //safety
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
}
