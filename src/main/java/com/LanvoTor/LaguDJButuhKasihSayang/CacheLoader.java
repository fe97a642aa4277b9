/*
 * Declares the callback that reports a cache entry's new state under its key.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

public interface CacheLoader {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
