/*
 * Each request runs on the IntentService worker thread: it reads one cache file into a map, hands
 * the map to AudioCacheService, then answers with exactly one local broadcast, whether the read
 * succeeded or failed.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map with AudioCacheService under that name.
 * The answer carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILENAME");
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILENAME", fileName);
		// A request without MERGE_AND_DELETE is answered with false; the loader only echoes the
		// flag back.
		result.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.MERGE_AND_DELETE",
		                intent.getBooleanExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.MERGE_AND_DELETE", false));
		try {
			// If load throws, registerCacheMap is never called.
			AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(this, fileName));
			result.setAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheLoader.broadcast.LOADED");
		} catch (FileNotFoundException e) {
			// Caught ahead of its superclass IOException, so a missing file gets its own action
			// rather than ERROR.
			result.setAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		} catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException: a malformed file or an unknown state name
			e.printStackTrace();
			result.setAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheLoader.broadcast.ERROR");
		}
		// Sent on every path, failures included.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
