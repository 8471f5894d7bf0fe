/*
 * Holds the per-call options read by ApiRequestMgr and ApiConnector: request headers, pool
 * priority, cache key, policy and lifetime, and batch mode with its listener. A call is answered
 * from cache only when a key is set and the cache policy equals CACHE_POLICY_USE_CACHE, while
 * storing needs just the key.
 */
package android.taobao.apirequest;

import java.util.Map;

/**
 * How one call is made: headers, priority, TOP or gateway, caching and batch mode.
 */
public class ApiProperty {
	/** cache policy: a fresh stored result answers the call without an exchange */
	public static final int CACHE_POLICY_USE_CACHE = 8;
	/** storage policy: kept in memory only */
	public static final int STORAGE_MEMORY = 2;
	/** storage policy: kept in memory and on disk */
	public static final int STORAGE_MEMORY_AND_DISK = 1;

	/**
	 * Higher values run first in ApiRequestMgr's pool.
	 */
	public int m_priority;
	public boolean m_bTop;
	/** seconds a cached result lives */
	public int expireTime = Integer.MAX_VALUE;
	public int asymtopRetryTime;
	public BigPipeListener m_bigPipeListener;
	/**
	 * Kept by reference; ApiRequestMgr removes the taskId and async entries from this map in
	 * place, so a map passed in is changed.
	 */
	private Map<String, String> m_headers;
	private boolean m_machineCheck;
	private String m_cacheKey;
	private int m_cachePolicy;
	/**
	 * Memory and disk unless set otherwise; only STORAGE_MEMORY keeps an entry off disk.
	 */
	private int m_cacheStoragePolicy = STORAGE_MEMORY_AND_DISK;
	/**
	 * Takes effect only when m_bigPipeListener is set as well.
	 */
	private boolean m_bigPipeMode;

	public Map<String, String> getInputConnectionHeader() {
		return m_headers;
	}

	public void setInputConnectionHeader(Map<String, String> headers) {
		m_headers = headers;
	}

	public boolean getMachineCheck() {
		return m_machineCheck;
	}

	public void setMachineCheck(boolean machineCheck) {
		m_machineCheck = machineCheck;
	}

	public String getCacheKey() {
		return m_cacheKey;
	}

	public void setCacheKey(String key) {
		m_cacheKey = key;
	}

	public int getCachePolicy() {
		return m_cachePolicy;
	}

	public void setCachePolicy(int policy) {
		m_cachePolicy = policy;
	}

	public int getCacheStoragePolicy() {
		return m_cacheStoragePolicy;
	}

	public void setCacheStoragePolicy(int policy) {
		m_cacheStoragePolicy = policy;
	}

	public boolean isBigPipeMode() {
		return m_bigPipeMode;
	}

	public void setBigPipeMode(boolean mode) {
		m_bigPipeMode = mode;
	}
}
