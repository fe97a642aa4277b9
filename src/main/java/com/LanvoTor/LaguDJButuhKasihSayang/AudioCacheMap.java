package com.LanvoTor.LaguDJButuhKasihSayang;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, by uri. Downloaded files go under getDirectory(). The map is
 * stored in the app's files as properties: for each uri, "state.", "updated." and "file." + uri.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDelete(String cacheKey, String path, boolean reallyDeleted);
	}

	/**
	 * EMPTY has no delete listener, so merges into it report no deletions.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * A ConcurrentHashMap takes no null keys or values, so a null uri throws.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	CacheLoader.StatusListener statusListener;
	DeleteListener deleteListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Reads the map saved under fileName; a missing file throws FileNotFoundException.
	 */
	static AudioCacheMap load(Context context, String fileName) throws IOException {
		Properties properties = new Properties();
		InputStream in = context.openFileInput(fileName);
		try {
			// The stream is closed even when parsing fails.
			properties.load(in);
		} finally {
			in.close();
		}
		AudioCacheMap map = new AudioCacheMap(null);
		// Only "state." names create entries. A missing "updated." reads as false, a missing
		// "file." as "", and an unknown state name throws IllegalArgumentException.
		for (String name : properties.stringPropertyNames()) {
			if (name.startsWith("state.")) {
				String uri = name.substring("state.".length());
				CacheItem item = map.entry(uri);
				item.state = CacheItem.CacheState.valueOf(properties.getProperty(name));
				item.updated = Boolean.parseBoolean(properties.getProperty("updated." + uri));
				item.fileName = properties.getProperty("file." + uri, "");
			}
		}
		return map;
	}

	final void save(Context context, String fileName) throws IOException {
		Properties properties = new Properties();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			// Progress is not stored. fileName must not be null, since Properties rejects null
			// values.
			properties.setProperty("state." + entry.getKey(), item.state.name());
			properties.setProperty("updated." + entry.getKey(), String.valueOf(item.updated));
			properties.setProperty("file." + entry.getKey(), item.fileName);
		}
		// MODE_PRIVATE replaces the whole file.
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			properties.store(out, null);
		} finally {
			out.close();
		}
	}

	/**
	 * Creates an empty entry on first use, so every setter adds the key.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * The other map's entries replace those here. A replaced entry's file that the new entry does
	 * not use any more is deleted, and the delete listener hears of it.
	 */
	public final void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			final String key = entry.getKey();
			// The other map's CacheItem objects are put here as they are, so both maps then share
			// them.
			CacheItem old = items.put(key, entry.getValue());
			// The old file is deleted only when it is named, differs from the new entry's file and
			// still exists. Deletion runs in a FileDeleteTask, and the listener hears of it when
			// it ends.
			if (old != null && old.fileName.length() > 0 && !old.fileName.equals(entry.getValue().fileName) &&
			    new File(old.fileName).exists()) {
				final String path = old.fileName;
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onDeleteFinished(boolean reallyDeleted) {
						if (deleteListener != null) {
							deleteListener.onDelete(key, path, reallyDeleted);
						}
					}
				}).execute(path);
			}
		}
	}

	public final void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	public final void setState(String key, CacheItem.CacheState state) {
		entry(key).state = state;
		// Only state changes reach the status listener; progress, updated and path do not.
		if (statusListener != null) {
			statusListener.onStatusChanged(key, state);
		}
	}

	public final void setUpdated(String key, boolean updated) {
		entry(key).updated = updated;
	}

	public final boolean hasEntry(String key) {
		return items.containsKey(key);
	}

	/**
	 * True when the uri's file was downloaded and not deleted since.
	 */
	public final boolean isCached(String key) {
		// Reads only the updated flag; the state is not checked.
		CacheItem item = items.get(key);
		return item != null && item.updated;
	}

	public final CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// An unknown key gets CacheItem.empty() and adds no entry.
		return item != null ? item : CacheItem.empty();
	}

	public final String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
	}

	public final CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * The app's own folder on external storage, which needs no permission to write.
	 */
	public final String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
		                "Android/data/com.LanvoTor.LaguDJButuhKasihSayang/files/audio_cache").getAbsolutePath();
	}

	/**
	 * The uri's file name, as the server names it, behind the uri's hash, so that files of the
	 * same name from different places do not clash.
	 */
	public final String buildPath(String uri) {
		// The hash is written as 8 hex digits, negative hashes in two's complement. For example,
		// hash -1 and "song.mp3" give "ffffffff-song.mp3".
		String name = String.format("%08x-%s", uri.hashCode(), URLUtil.guessFileName(uri, null, null));
		return new File(getDirectory(), name).getAbsolutePath();
	}

	public final void setPath(String uri, String path) {
		entry(uri).fileName = path;
	}
}
