/*
 * The cache calls take the same Parameter as getData, so the parameter selects the cache entry;
 * the type and the policy flag are plain ints.
 */
package android.taobao.datalogic;

import android.taobao.util.Parameter;

/**
 * Source of list pages for ListDataLogic: remote data, optionally kept in a local cache.
 */
public interface DataSource {
	/** Cached data for param if any, else the remote answer. */
	Object getData(Parameter param);

	Object getCacheData(Parameter param);

	boolean putCacheData(Parameter param, Object data);

	void clearCache();

	int getCacheType();

	int getCachePolicyFlag();

	void setCachePolicyFlag(int policyFlag);
}
