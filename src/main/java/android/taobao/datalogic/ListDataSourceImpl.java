/*
 * Fetches list pages through an MTOPListConnectorHelper with ApiRequestMgr, giving each page its
 * own cache key. getRemoteData builds that key from the configured ApiProperty's key, or, when
 * none is set, from an index unique to this instance. Temporary keys whose request returned a
 * PageDataObject are recorded and deleted from ApiCache by clearCache.
 */
package android.taobao.datalogic;

import android.app.Application;
import android.taobao.apirequest.ApiCache;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.MTOPListConnectorHelper;
import android.taobao.common.dataobject.PageDataObject;
import android.taobao.common.i.DLConnectorHelper;
import android.taobao.util.Parameter;

import java.util.ArrayList;

/**
 * 带详细参数的接口逻辑类
 * 
 * 
 */
public class ListDataSourceImpl extends ListDataSource {

	private ApiProperty apiProperty;
	
	public ListDataSourceImpl(MTOPListConnectorHelper helper, Application context, ApiProperty property) {
		super(helper, context);
		this.helper = helper;
		apiProperty = property;
		// The static counter gives each instance a distinct index for its temporary keys.
		mTempKeyIndex = tempKeyIndex++;
	}

	public ListDataSourceImpl(MTOPListConnectorHelper helper, int type, Application context, ApiProperty property) {
		super(helper, type, context);
		this.helper = helper;
		apiProperty = property;
		mTempKeyIndex = tempKeyIndex++;
	}

	protected MTOPListConnectorHelper helper;
	
	@Override
	protected Object getRemoteData(Parameter param) {
		helper.setParam(param);

		String key = null;
		ApiProperty property = new ApiProperty();
		// With a null param no key is set and the request uses a default ApiProperty.
		if(null != param) {
			if (apiProperty != null) {
				// Example: property key "x" and a param whose text is "p" give the key "x page:p",
				// copying the property's cache and storage policies.
				key = apiProperty.getCacheKey() + " page:" + param.toString();
				
				property.setCacheKey(key);
				property.setCachePolicy(apiProperty.getCachePolicy());
				property.setCacheStoragePolicy(apiProperty.getCacheStoragePolicy());
			} else {
				key = "listTempKey:index=" + mTempKeyIndex + " page:" + param.toString();
				
				property.setCacheKey(key);
				// Temporary keys use the cache policy with memory storage.
				property.setCachePolicy(ApiProperty.CACHE_POLICY_USE_CACHE);
				property.setCacheStoragePolicy(ApiProperty.STORAGE_MEMORY);
			}
		}
			
		Object obj = ApiRequestMgr.getInstance().syncConnect(helper, property);
		// Only temporary keys are recorded, so clearCache leaves keys of a configured ApiProperty
		// alone.
		if (null != obj && obj.getClass() == PageDataObject.class && null != key && null == apiProperty) {
			tempCacheKey.add(key);
		}
		
		return obj;
	}

	private ArrayList<String> tempCacheKey = new ArrayList<String>();
	static int tempKeyIndex = 0;
	private int mTempKeyIndex;
	@Override
	public void clearCache() {
		super.clearCache();
		
		for (String key : tempCacheKey) {
			ApiCache.getInstance().deleteCacheData(key, 0);
		}
		tempCacheKey.clear();
	}
	
	/**
	 * 覆写设置协议参数
	 *
	 * @param apiProperty
	 */
	public void setApiProperty(ApiProperty apiProperty) {
		this.apiProperty = apiProperty;
	}
	
	@Override
	public DLConnectorHelper getConnectHelper()
	{
		return helper;
	}

}
