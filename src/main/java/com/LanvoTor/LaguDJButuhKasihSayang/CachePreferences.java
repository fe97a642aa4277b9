package com.LanvoTor.LaguDJButuhKasihSayang;

/**
 * Settings of the audio cache: downloads are kept on the device, and queued items are not
 * downloaded on their own.
 */
public final class CachePreferences {

	/**
	 * The fields are package-private, so code in this package can change the settings that the
	 * getters report.
	 */
	static boolean cacheEnabled = true;
	static boolean autoDownloadEnabled = false;

	public static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public static boolean isAutoDownloadEnabled() {
		return autoDownloadEnabled;
	}
}
