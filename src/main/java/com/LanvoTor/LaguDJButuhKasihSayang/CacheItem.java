package com.LanvoTor.LaguDJButuhKasihSayang;

/**
 * One entry of an AudioCacheMap: whether the uri's file is downloaded (updated), the path it is
 * stored at (fileName), its state and its download progress.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR, READY
	}

	public boolean updated;
	/**
	 * Starts as an empty string rather than null, so an entry with nothing downloaded still has a
	 * path string.
	 */
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
