package com.LanvoTor.LaguDJButuhKasihSayang;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not the current
 * one: in its registered map, or else in the file itself. A file that is neither registered nor
 * on disk any more is left alone (CANCELLED). The answer carries the request's extras back.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// As in AudioCacheSaver, it is started with startForegroundService and must enter the
		// foreground.
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.KEY");
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so KEY, PATH and the file name come back with the answer.
		result.putExtras(intent.getExtras());
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// A registered map wins over the file, so its other unsaved entries are written along.
		if (map == null && !getFileStreamPath(fileName).exists()) {
			result.setAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheUpdater.broadcast.CANCELLED");
		} else {
			try {
				if (map == null) {
					// A freshly loaded map has no listeners, so the change reaches only the file.
					map = AudioCacheMap.load(this, fileName);
				}
				// Path and updated are set before the state, so a status listener already sees
				// them.
				map.setPath(key, intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PATH"));
				map.setUpdated(key, true);
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				map.save(this, fileName);
				result.setAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheUpdater.broadcast.SAVED");
			} catch (IOException | IllegalArgumentException e) {
				e.printStackTrace();
				result.setAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheUpdater.broadcast.ERROR");
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
