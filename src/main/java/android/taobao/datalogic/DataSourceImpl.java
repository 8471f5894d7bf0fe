/*
 * Serves the object for a Parameter by first reading a cache keyed by the parameter's string form,
 * and falls back to a remote request made through the connector helper and ApiRequestMgr. The
 * cacheType given at construction picks the temporary or persisted cache for every read and write,
 * and dataClass is passed along as the object's type. The constructor initializes Cache with the
 * application before any cache call is made. Keys written by putCacheData are recorded so that
 * clearCache can delete them.
 */
package android.taobao.datalogic;

import android.app.Application;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.cache.Cache;
import android.taobao.common.i.DLConnectorHelper;
import android.taobao.util.Parameter;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * 本地数据源Bean
 */
public class DataSourceImpl implements DataSource {
	protected DLConnectorHelper helper;
	public static final int TMP_CACHE = 0;
	public static final int PERSISTED_CACHE = 1;
	/** 缓存类型 */
	private int cacheType;
	/** 缓存对象类 */
	private Class<?> dataClass;
	
	/**
	 * Keys written through putCacheData, each held once; the copy-on-write list lets clearCache
	 * iterate while other threads add keys.
	 */
	private CopyOnWriteArrayList<String> cachedKeys;
	/**标记缓存类型,缓存策略*/
	private int cachePolicyFlag;
	private ApiProperty property;
	
	public void setProperty(ApiProperty property) {
		this.property = property;
	}
	public ApiProperty getProperty() {
		return property;
	}
	
	public int getCacheType() {
		return cacheType;
	}
	
	public DataSourceImpl(DLConnectorHelper helper, int cacheType, Application app, Class<?> dataClass) {
		this.helper = helper;
		this.cacheType = cacheType;
		this.dataClass = dataClass;
		Cache.init(app);
		cachedKeys = new CopyOnWriteArrayList<String>();
	}
	
	public void clearCache() {
		int size = cachedKeys.size();
		
		// Only temporary entries are deleted; for a persisted cache, the keys are just forgotten.
		if (cacheType == TMP_CACHE) {
			for (int i = 0; i < size; i++) {
				Cache.deleteTmpCache(cachedKeys.get(i));
			}
		}
		cachedKeys.clear();
	}

	/**
	 * 若param有效，默认先读取缓存，若使用缓存失败时，则读取远程
	 * 
	 * @param param
	 *            参数有效，则可使用缓存
	 */
	public Object getData(Parameter param) {
		Object data = getCacheData(param);
		// A cached null and a miss look the same, and a null parameter skips the cache, so both
		// cases go to the remote path.
		if (data == null) {
			return getRemoteData(param);
		} else {
			return data;
		}
	}
	
	public Object getCacheData(Parameter param) {
		if (param == null) {
			return null;
		}
		String key = param.toString();
		Object o = null;
		try {
			if (cacheType == TMP_CACHE) {
				o = Cache.getTmpObj(key, dataClass);
			} else {
				o = Cache.getPersistedObj(key, dataClass);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return o;
	}

	/**
     * 获取远程数据
     */
	protected Object getRemoteData(Parameter param){
		// The parameter is stored on the shared helper, so it must be set before the request is
		// made.
		helper.setParam(param);
		return ApiRequestMgr.getInstance().syncConnectSuportFetchLater(helper, property);
	}

	/**
     * 
     * 写缓存
     */
	public boolean putCacheData(Parameter param, Object data) {
		// The param must be non-null here, unlike in getCacheData; the key is recorded even if the
		// cache write returns false.
		String paramString = param.toString();
		
		if (!cachedKeys.contains(paramString)) {
			cachedKeys.add(paramString);
		}
		if (cacheType == TMP_CACHE) {
			return Cache.putTmpCache(paramString, data, dataClass);
		}else{
			return Cache.putPersistedCache(paramString, data, dataClass);
		}
	}

	public void setConnectHelper(DLConnectorHelper ch) {
		helper = ch;
	}

	public DLConnectorHelper getConnectHelper(){
		return helper;
	}
    @Override
    public int getCachePolicyFlag() {
        return cachePolicyFlag;
    }
    @Override
    public void setCachePolicyFlag(int policyFlag) {
        this.cachePolicyFlag = policyFlag;
    }

}
