/*
 * Keeps each result in a concurrent in-memory map and, for any storage policy but memory-only,
 * also writes it to disk through Cache under a prefixed key. A read checks memory first and falls
 * back to disk. A stale entry reads as null but is not removed. Callers share the one instance
 * from getInstance.
 */
package android.taobao.apirequest;

import android.taobao.cache.Cache;
import android.taobao.util.TaoLog;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Results of API calls by cache key, each until its expire time: in memory, and unless the
 * storage policy is ApiProperty.STORAGE_MEMORY also on disk through Cache (Serializable ones).
 */
public class ApiCache {
	private static final String TAG = "ApiCache";
	/**
	 * Prefix that keeps these disk keys apart from other keys held in Cache.
	 */
	private static final String DISK_PREFIX = "ApiCache:";
	private static ApiCache sInstance;

	private final ConcurrentHashMap<String, Entry> mMemory = new ConcurrentHashMap<String, Entry>();

	/**
	 * Serializable so the whole entry, data and expiry together, can be written to disk.
	 */
	private static class Entry implements Serializable {
		private static final long serialVersionUID = 1L;
		final Object data;
		/** ms since the epoch */
		final long expireAt;

		Entry(Object data, long expireAt) {
			this.data = data;
			this.expireAt = expireAt;
		}

		boolean isFresh() {
			return System.currentTimeMillis() < expireAt;
		}
	}

	public static synchronized ApiCache getInstance() {
		if (sInstance == null)
			sInstance = new ApiCache();
		return sInstance;
	}

	/**
	 * @param cachePolicy read back by the engine from the call's ApiProperty, not stored
	 * @param expireTime seconds the entry lives; Integer.MAX_VALUE for no limit
	 */
	public void setCacheData(String key, Object obj, int cachePolicy, int storagePolicy, int expireTime) {
		// Nothing is stored for a null key or value or a lifetime of zero or less.
		if (key == null || obj == null || expireTime <= 0)
			return;
		// Example: expireTime 60 at now = 1000000 gives 1060000. The multiply is done in long, so
		// large second counts cannot overflow int. Integer.MAX_VALUE maps to Long.MAX_VALUE, so
		// isFresh stays true.
		long expireAt = expireTime == Integer.MAX_VALUE ? Long.MAX_VALUE
				: System.currentTimeMillis() + expireTime * 1000L;
		Entry e = new Entry(obj, expireAt);
		mMemory.put(key, e);
		if (storagePolicy != ApiProperty.STORAGE_MEMORY)
			Cache.putPersistedCache(DISK_PREFIX + key, e);
	}

	/** the fresh stored result, from memory or else from disk; null when none */
	public Object getCacheData(String key) {
		if (key == null)
			return null;
		Entry e = mMemory.get(key);
		// On a memory miss the disk is read; a disk hit is not put back into memory, so later
		// reads of that key go to disk again.
		if (e == null) {
			try {
				Object o = Cache.getPersistedCache(DISK_PREFIX + key);
				if (o instanceof Entry)
					e = (Entry) o;
			} catch (IllegalAccessException ex) {
				// A disk store that cannot be read yet counts as a miss.
				TaoLog.Logd(TAG, "disk cache not ready");
			}
		}
		// Stale entries read as null but stay stored until they are overwritten or deleted.
		if (e == null || !e.isFresh())
			return null;
		return e.data;
	}

	/** type 0 (or the storage policy used) removes the entry everywhere, STORAGE_MEMORY from memory only */
	public void deleteCacheData(String key, int type) {
		if (key == null)
			return;
		mMemory.remove(key);
		// Any other type also deletes the disk copy under the prefixed key.
		if (type == ApiProperty.STORAGE_MEMORY)
			return;
		Cache.deletePersistedCache(DISK_PREFIX + key);
	}
}
