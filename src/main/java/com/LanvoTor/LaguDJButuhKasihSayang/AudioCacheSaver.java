package com.LanvoTor.LaguDJButuhKasihSayang;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file. A name with no registered map is
 * answered with CANCELLED, so AudioCacheService never waits for a save that cannot happen.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the cache's short foreground services, on AudioCacheService's channel.
	 */
	static Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must enter the foreground.
		startForeground(R.id.audio_cache_notification, buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILENAME");
		// The map is looked up when the request is handled, so the save writes what it holds then.
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FILENAME", fileName);
		// No file is written, and a CANCELLED answer is still sent.
		if (map == null) {
			result.setAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheSaver.broadcast.CANCELLED");
		} else {
			try {
				// The whole file is rewritten from the map.
				map.save(this, fileName);
				result.setAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheSaver.broadcast.SAVED");
			} catch (IOException e) {
				e.printStackTrace();
				result.setAction("com.LanvoTor.LaguDJButuhKasihSayang.AudioCacheSaver.broadcast.ERROR");
			}
		}
		// The answer carries only FILENAME.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
