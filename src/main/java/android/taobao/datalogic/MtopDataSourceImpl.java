/*
 * Fetches list pages synchronously through an MTOP connector helper and keeps track of the cache
 * keys for the pages it gets back. getData and getCacheData both go through getRemoteData. That
 * method builds a per-page cache key, from the supplied ApiProperty when a cache group and
 * property were given or else from a per-instance temporary key, and passes it to
 * ApiRequestMgr.syncConnect. When the result is a PageDataObject, it adds the key to the matching
 * cache group.
 */
package android.taobao.datalogic;

import android.app.Application;
import android.taobao.apirequest.ApiCacheGroup;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.MTOPListConnectorHelper;
import android.taobao.cache.Cache;
import android.taobao.common.dataobject.PageDataObject;
import android.taobao.util.Parameter;

public class MtopDataSourceImpl implements DataSource {

	/**
	 * Shared by all instances; each constructor takes the next value, so temporary keys from
	 * different instances never collide.
	 */
	static int tempKeyIndex = 0;

	private int mTempKeyIndex;

	protected MTOPListConnectorHelper helper;//每次请求用的helper

	@Override
	public void clearCache() {
		// Only the instance's own group is invalidated, so keys added to the cache group passed to
		// the constructor are not cleared here.
		mApiCacheGroup.invalidAllCache();
	}

	private ApiCacheGroup apiCacheGroup;
	private ApiProperty apiProperty;
	private ApiCacheGroup mApiCacheGroup;

	/**
	 * 
	 * @param context
	 *            上下文
	 * @param connectHelper
	 *            用于连接服务器的类
	 * @param apiCache
	 *            用于管理缓存的类
	 */
	public MtopDataSourceImpl(MTOPListConnectorHelper connectHelper,
			Application context, ApiCacheGroup apiCache,
			ApiProperty apiProperty) {
		helper = connectHelper;
		Cache.init(context);
		apiCacheGroup = apiCache;
		this.apiProperty = apiProperty;
		mApiCacheGroup = new ApiCacheGroup("");
		mTempKeyIndex = tempKeyIndex ++ ;
	}

	/**
	 * 
	 * @param param
	 *            传递到服务器的参数
	 * @return 从服务器取得的数据
	 */
	protected Object getRemoteData(Parameter param) {
		// The helper is shared by every request of this instance, so its parameters are
		// overwritten on each call.
		helper.setParam(param);
		String tempKey = null;
		ApiProperty tempProperty = new ApiProperty();
		// With a null param no cache key is set on tempProperty and no key is recorded after the
		// request.
		if (param != null) {
			if(apiCacheGroup != null && apiProperty != null){
				 // The key is the configured cache key plus " page:" and the parameter text, so
				 // each page of the list gets its own cache entry.
				 tempKey = apiProperty.getCacheKey()+" page:"+param.toString();
					tempProperty.setCacheKey(tempKey);
					tempProperty.setCachePolicy(apiProperty.getCachePolicy());
			}else{
				 tempKey = "listTempKey:"+"index="+mTempKeyIndex+" page:"+param.toString();
				 tempProperty.setCacheKey(tempKey);
				 tempProperty.setCachePolicy(8);
			}
		}
		
		Object obj = ApiRequestMgr.getInstance().syncConnect(helper, tempProperty);

		// This is an exact class check, so a subclass of PageDataObject does not have its key
		// recorded.
		if (obj != null && obj.getClass() == PageDataObject.class) {
			if(tempKey != null){
				if(apiCacheGroup != null && apiProperty != null){
					apiCacheGroup.addApiCache(tempKey);
				}else{
					mApiCacheGroup.addApiCache(tempKey);
				}
					
			}

		}

		return obj;
	}

	@Override
	public Object getData(Parameter param) {
		return getRemoteData(param);
	}

	@Override
	public Object getCacheData(Parameter param) {

		// Unlike getData, a null param returns null here without making any request.
		if (param == null) {
			return null;
		}
		return getRemoteData(param);

	}

	@Override
	public boolean putCacheData(Parameter param, Object data) {

		return true;
	}

	@Override
	public int getCacheType() {
		return -1;
	}

	@Override
	public int getCachePolicyFlag() {
		return 0;
	}

	@Override
	public void setCachePolicyFlag(int policyFlag) {
	}

}
