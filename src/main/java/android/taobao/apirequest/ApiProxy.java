/*
 * Wraps one API request for callers. The async and sync call methods build a connector helper and
 * hand its URL and an ApiProperty to the ApiRequestMgr singleton. The helper is a
 * TopConnectorHelper when the property's m_bTop is set; otherwise it is an MTOPConnectorHelper, or
 * the one injected through setMtopConnectHelper. On async calls a ProxyListener receives the raw
 * result. It turns fetch-later answers into delayed resends through AsyncMtopTaskMgr and
 * addTaskIdToHeader, parses byte data with the helper, may store the parsed result in ApiCache,
 * and forwards it with apicontext to the caller's MultiTaskAsyncDataListener. The returned ApiID
 * carries the helper and property so retry and cancel calls can act on the same request later.
 */
package android.taobao.apirequest;

import android.taobao.apirequest.top.TopConnectorHelper;
import android.taobao.common.SDKConfig;
import android.taobao.common.TaoSDK;
import android.taobao.util.Parameter;
import android.taobao.util.TaoLog;
import android.text.TextUtils;

import com.taobao.statistic.TBS;

import java.util.HashMap;
import java.util.Map;

public class ApiProxy implements IApiProxy{
	private final static String TAG = "ApiProxy";

	/**
	 * Opaque context handed back unchanged as the first argument of both listener callbacks.
	 */
	Object apicontext;
	private MultiTaskAsyncDataListener listener;
	/**
	 * Empty until a constructor sets it or a call fills it with the result class's simple name;
	 * used as the label when API errors are reported.
	 */
	String apiName = "";
	/**
	 * Once set, every non-top call reuses this helper instead of building a new one, so its input,
	 * sid and convertor settings carry over between calls.
	 */
	MTOPConnectorHelper mych;
    /**
     * ProxyListener only ever sets this to true, when parsed byte data reports API success.
     */
    boolean success;

	public ApiProxy(Object context)
	{
		this.apicontext = context;
	}
	
	public ApiProxy(Object context, String name)
	{
		this.apicontext = context;
		this.apiName = name;
	}

	/**
	 * Stores the arguments in apiMetaData but sends nothing; the call methods in this class take
	 * their own arguments and do not read this metadata.
	 */
	public ApiProxy(Object apiContext, String apiName, String baseUrl,
			Object inputDO, Class<?> className,
			MultiTaskAsyncDataListener listener,
			ApiProperty property,
			DataStrConvertor convertor) {
		
		this.apicontext = apiContext;
		this.apiName = apiName;
		apiMetaData = new ApiMetaData();
		apiMetaData.baseUrl = baseUrl;
		apiMetaData.inputDO = inputDO;
		apiMetaData.className = className;
		this.listener = listener;
		apiMetaData.property = property;
		apiMetaData.convertor = convertor;
		
	}
	
	MultiTaskAsyncDataListener getListener(){
		return listener;
	}
	
	Object getInputDO(){
	    if (apiMetaData != null) {
	        return apiMetaData.inputDO;
	    }
	    return null;
	}
	
	String getBaseUrl(){
        if (apiMetaData != null) {
            return apiMetaData.baseUrl;
        }
        return null;
    }
	
	boolean isSuccess() {
		return success;
	}

	void setSuccess(boolean suc) {
		this.success = suc;
	}

	/***
	 * Returns false only when no meta data has been set.
	 * @return
	 */
	boolean isReadyToCall(){
	    if(null == apiMetaData)
	        return false;
	    if(null == apiName || apiMetaData.inputDO==null || apiMetaData.className==null){
	       return true;
	   }
	   return true;
	}
	/**
	 * Reads the global base URL from SDKConfig once, at construction, and leaves context, property
	 * and convertor empty.
	 */
	public ApiProxy(Object inputDO, Class<?> className,
                MultiTaskAsyncDataListener listener){
	    this.apicontext = null;
	    this.apiName = "";	    
	    apiMetaData = new ApiMetaData();
	    apiMetaData.inputDO = inputDO;
	    apiMetaData.className = className;
	    this.listener = listener;
	    apiMetaData.baseUrl = SDKConfig.getInstance().getGlobalBaseUrl();//get global url
	    apiMetaData.property = null;
	    apiMetaData.convertor = null;
	}

	class ApiMetaData{
		String baseUrl;
		Object inputDO;
		Class<?> className;
		ApiProperty property;
		DataStrConvertor convertor;
	}
	ApiMetaData apiMetaData = null;
	public void setApicontext(Object context)
	{
		this.apicontext = context;
	}

	public ApiID asyncApiCall(String baseUrl,
			Object inputDO, Class<?> className, MultiTaskAsyncDataListener listener,String sessionId) {
		return asyncApiCall(baseUrl, inputDO, className, listener, new ApiProperty(),null,sessionId);
	}
	
	public ApiID asyncApiCall(String baseUrl,
            Object inputDO, Class<?> className, MultiTaskAsyncDataListener listener) {
        return asyncApiCall(baseUrl, inputDO, className, listener, new ApiProperty(),null);
    }
	
	public ApiID asyncApiCall(String baseUrl,
            Object inputDO, Class<?> className, MultiTaskAsyncDataListener listener,
            ApiProperty property,
            DataStrConvertor convertor) {
	    return asyncApiCall(baseUrl, inputDO, className, listener, property, convertor,null,null);
	}
	
	public ApiID asyncApiCall(String baseUrl,
            Object inputDO, Class<?> className, MultiTaskAsyncDataListener listener,
            ApiProperty property,
            DataStrConvertor convertor,String sessionId) {
	    return asyncApiCall(baseUrl, inputDO, className, listener, property, convertor,sessionId,null);
	}
	
	/**
	 * Every async overload ends here.
	 */
	public ApiID asyncApiCall(String baseUrl,
            Object inputDO, Class<?> className, MultiTaskAsyncDataListener listener,
            ApiProperty property,
            DataStrConvertor convertor,String sid, String ttid) {
	    TaoSDK.waitInit();
		// A null property is replaced by a default because later steps write priority and headers
		// into it, and the same instance is stored on the returned ApiID.
		if(property == null)
		    property = new ApiProperty();
		// Replaces the listener for the whole proxy; a ProxyListener from an earlier call reads
		// ApiProxy.this.listener when its answer arrives, so it also delivers to the new one.
		this.listener = listener;
		
		// Only the first call names the proxy; className must be non-null here.
		if(apiName.equalsIgnoreCase("")){
			apiName = className.getSimpleName();	
		}
		ApiID apiID;
		// On this path the ProxyListener is never given the ApiID or this proxy, so its
		// fetch-later task skips the resend.
		if(property.m_bTop){
		    topConnectorHelp = new TopConnectorHelper(className,baseUrl); 
		    topConnectorHelp.setInputObj(inputDO);		    
		    // Overwrites whatever priority the caller put on the property.
		    property.m_priority = 1;
		    if(convertor != null)
	            topConnectorHelp.setConvertor(convertor);
		    apiID = ApiRequestMgr.getInstance().asyncConnect(topConnectorHelp.getApiUrl(), new ProxyListener(topConnectorHelp,property),property);
		    apiID.m_mtopConnectorHelper = topConnectorHelp;
		}else{
		// Either way the helper is also kept in field ch, which setExcludeDataParam acts on later.
		if (mych != null) {
			ch = mych;
		}else{
			ch = new MTOPConnectorHelper(className, baseUrl);
		}
		ch.setInputObj(inputDO);
		
		// ttid is null on every overload except the ones that take it.
		ch.setCustomTtid(ttid);

        // Only a non-empty sid replaces the helper's session id; null or empty keeps what it
        // holds.
        if(!TextUtils.isEmpty(sid)){
            ch.updateSid(sid);
        }
		property.m_priority = 1;
		if(convertor != null)
			ch.setConvertor(convertor);
		ProxyListener l = new ProxyListener(ch, property);
		ch.setMachineCheck(property.getMachineCheck());
		apiID = ApiRequestMgr.getInstance().asyncConnect(ch.getApiUrl(),l, property);
		// The ApiID exists only after asyncConnect returns, so the listener is wired afterwards;
		// its fetch-later task needs both the ApiID and the proxy to resend.
		l.setApiID(apiID);
		l.setProxy(this);
		apiID.m_mtopConnectorHelper = ch;
		}
		// Storing the property here lets a retry reuse the same header map and retry counter.
		apiID.m_apiProperty = property;
		return apiID;
	}
	
	public void setMtopConnectHelper(MTOPConnectorHelper myHelper){
		mych = myHelper;
	}

	/**
	 * Resends from the helper and property stored on the ApiID, passing that same ApiID to
	 * asyncConnect; a fresh ProxyListener is wired to it so the fetch-later cycle can repeat. A
	 * null apiID returns null.
	 */
	@Override
	public ApiID asyncRetryApiCall(ApiID apiID) {
		if(apiID != null) {
			ProxyListener l = new ProxyListener(apiID.m_mtopConnectorHelper, 
						apiID.m_apiProperty);
			// so that a further fetch-later answer is retried as well
			l.setApiID(apiID);
			l.setProxy(this);
			return ApiRequestMgr.getInstance().asyncConnect(
				apiID.m_mtopConnectorHelper.getApiUrl(), l, 
						apiID.m_apiProperty, apiID);
		}
		return null;
	}

	public ApiID asyncApiCall(Object inputDO, Class<?> className,
			MultiTaskAsyncDataListener listener, ApiProperty property) {
		return asyncApiCall(null, inputDO, className, listener, property, null);
	}
	
	public ApiID asyncApiCall(Object inputDO, Class<?> className,
            MultiTaskAsyncDataListener listener, ApiProperty property, String ttid) {
        return asyncApiCall(null, inputDO, className, listener, property, null, null, ttid);
    }
		
	public ApiID asyncApiCall(Object inputDO, Class<?> className,
			MultiTaskAsyncDataListener listener) {
		// The four-argument overload then supplies a default ApiProperty and no convertor.
		return asyncApiCall(null, inputDO, className, listener);
	}
	
	@Override
	public boolean cancelApiCall(ApiID apiID) {
	    // Drops any pending fetch-later task first, so a scheduled resend does not revive the
	    // cancelled request; apiID must be non-null.
	    AsyncMtopTaskMgr.getInstance().removeTask(apiID.getTaskId());//remove from task manager
		return ApiRequestMgr.getInstance().cancelConnect(apiID);
	}
	

	public interface DataStrConvertor {
		String convert(String dataStr);
	}
	
	/**
	 * Reads the outer listener and apicontext when each callback fires, not when the listener is
	 * created.
	 */
	class ProxyListener implements AsyncDataListener{
		MTOPConnectorHelper m_ch;
		ApiProperty m_property;
		ApiProxy proxy; 
		ApiID apiID;
		
		ProxyListener(MTOPConnectorHelper ch, ApiProperty property)
		{
			m_ch = ch;
			m_property = property;
		}
		public void setProxy(ApiProxy proxy){
			this.proxy = proxy;
		}
		
		public void setApiID(ApiID apiID){
			this.apiID = apiID;
		}
		public ApiID getApiID(){
			return apiID;
		}
		public ApiProxy getProxy(){
			return proxy;
		}
		@Override
		public void onProgress(String desc, int size, int total) {
			if (null != ApiProxy.this.listener)
				ApiProxy.this.listener.onProgress(apicontext, desc, size, total);
		}
		
		/**
		 * 清除异步化参数
		 * 
		 * @param property
		 */
		private void clearAsyncHeaderParam(ApiProperty property) {
			if (property != null) {
				Map<String, String> heads = property.getInputConnectionHeader();
				if (heads != null) {
					heads.remove("taskId");
					heads.remove("async");
				}
			}
		}
		
		@Override
		public void onDataArrive(ApiResult res) {
			if (res == null) {
				// After this line, the rest of the method never sees a null result.
				res = new ApiResult(-1000, "内部错：结果对象为空", null);
			}
			// check if need async
			int times = 0;
			if (m_property == null)
				m_property = new ApiProperty();
			// Post-increment reads the count before this answer. Fetch-later answers with times 0
			// to 4 schedule a resend; the sixth (times 5) becomes an error. The counter lives on
			// the shared property, so it spans the listener instances a retry creates.
			times = m_property.asymtopRetryTime++;
			if (res.resultCode == ApiConnector.RESULT_FETCH_LATER) {// 需要异步重试
				if (times > 4) {// 最大重试次数
					res = new ApiResult(-1000, "内部错：重试超过最大次数", null);
				} else {
					final AsyncMtopResult param = res.getAsyncResult();
					// AsyncMtopTaskMgr runs this later. If it was cancelled, it feeds a canceled
					// result back through this same onDataArrive; otherwise it restores the task
					// headers and resends through the proxy.
					CancelableTask task = new CancelableTask() {
						@Override
						public boolean call() {
							if (cancel) {
								onDataArrive(new ApiResult(ApiConnector.RESULT_CANCELED, "内部错：请求被取消", null));
							} else if (proxy != null && apiID != null) {
								//重新填充taskId和async
								proxy.addTaskIdToHeader(apiID, param);

								proxy.asyncRetryApiCall(apiID);
							}
							return false;
						}
					};
					boolean isAdd = AsyncMtopTaskMgr.getInstance().addTask(
							param.getTaskId(), task, param.getTimeout());
					// Once the task is queued, the caller is told nothing now; the resent
					// request's listener delivers the answer. If queueing fails, the method falls
					// through with an error result.
					if (isAdd) {
						return;
					} else {
						res = new ApiResult(-1000, "内部错：异步化加入任务失败", null);
					}
				}
			}
			// 清除异步化参数
			m_property.asymtopRetryTime = 0;
			clearAsyncHeaderParam(m_property);
			if (null != ApiProxy.this.listener) {
				if (res != null && res instanceof ApiResult && res.isSuccess()) {
					// Only a successful result without parsed data is parsed from bytedata by the
					// helper; results that already hold data, and failed ones, go to the caller as
					// they are.
					if (null==res.data) {
						ApiResult parsedResult = (ApiResult) m_ch.syncPaser(res.bytedata);
						// Once parsed, the result no longer holds the raw bytes.
						res.bytedata = null;
						if (null != m_property && parsedResult.isApiSuccess()) {
							success = true;						
							if (m_property.getCacheKey() != null) {
								//将较小的过期时间设为缓存时间
								int expireTime = res.expireTime < m_property.expireTime ? res.expireTime
										: m_property.expireTime;

								ApiCache.getInstance()
										.setCacheData(m_property.getCacheKey(),
												parsedResult, m_property.getCachePolicy(),
												m_property.getCacheStoragePolicy(),
												expireTime);
							}							
							
						}else{
						    // Non-success parsed results are logged and committed as an event with
						    // code, description and the helper's URL.
						    String errMsg = "Error Code,"+ parsedResult.errCode + ",DESC,"+ parsedResult.errDescription; 
						    if(m_ch  != null){
						        errMsg += ",URL," + m_ch.getApiUrl();
						    }
						    TaoLog.Loge("TaoSdk.ApiRequest", "api error caught:" + errMsg);
						    TBS.Ext.commitEvent("Api_PersistStat", 17778, ApiProxy.this.apiName, errMsg);
						}
						ApiProxy.this.listener.onDataArrive(apicontext, parsedResult);
					}
					else
						ApiProxy.this.listener.onDataArrive(apicontext, res);
				} else {
					ApiProxy.this.listener.onDataArrive(apicontext, res);
					TaoLog.Logd(TAG,
							"Response obj is null or not instance of ApiResult");
				}
			}
		}
	}
		/**
		 * Acts on the helper from the most recent non-top call; before any such call it does
		 * nothing.
		 */
		void setExcludeDataParam(Parameter mParam) {
			if (ch != null) {
				ch.setExcludeDataParam(mParam);
			}
		}
		
	public ApiResult syncApiCall(Object inputDO, Class<?> className)
    {
	    return syncApiCall(null, inputDO, className, null,null,null);
    }
	
	public ApiResult syncApiCall(Object inputDO, Class<?> className,String sessionId)
    {
	    return syncApiCall(null, inputDO, className, null, null, sessionId);
    }
	
	
	/**
	 * Mirrors the async path but returns the result directly. It does not call waitInit or set a
	 * ttid, and if syncConnect returns anything but an ApiResult, it returns null.
	 */
	public ApiResult syncApiCall(String baseUrl,
            Object inputDO, Class<?> className,
            ApiProperty property,
            DataStrConvertor convertor,String sessionId)
	{
	    if(property == null)
            property = new ApiProperty();
	    if(apiName.equalsIgnoreCase("")){
            apiName = className.getSimpleName();  
        }
	    ApiResult apiResult = null;
	    if(property.m_bTop){
	        topConnectorHelp = new TopConnectorHelper(className,baseUrl); 
	        topConnectorHelp.setInputObj(inputDO);          
	        property.m_priority = 1;
	        if(convertor != null)
	            topConnectorHelp.setConvertor(convertor);
	        Object oRet = ApiRequestMgr.getInstance().syncConnect(topConnectorHelp, property);
	        if(oRet instanceof ApiResult){
	            apiResult = (ApiResult) oRet;
	            if(apiResult.syncApiID != null)
	                apiResult.syncApiID.m_mtopConnectorHelper = topConnectorHelp;
	        }
	    }else{
        if (mych != null) {
            ch = mych;
        }else{
            ch = new MTOPConnectorHelper(className, baseUrl);
        }
        ch.setInputObj(inputDO);
        if(!TextUtils.isEmpty(sessionId)){
            ch.updateSid(sessionId);
        }
        property.m_priority = 1;
        if(convertor != null)
            ch.setConvertor(convertor);
        Object oRet = ApiRequestMgr.getInstance().syncConnect(ch, property);
        if(oRet instanceof ApiResult){
            apiResult = (ApiResult) oRet;
            if(apiResult.syncApiID != null)
                apiResult.syncApiID.m_mtopConnectorHelper = ch;
        }
	    }
	    if(apiResult!=null && apiResult.syncApiID!=null)
            apiResult.syncApiID.m_apiProperty = property;
        return apiResult;
	}

	
	/**
	 * Resends with the URL and property stored on the ApiID; a null apiID returns null.
	 */
	public ApiResult syncRetryApiCall(ApiID apiID){
	    if(apiID!=null)
	        return ApiRequestMgr.getInstance().syncConnect(apiID.m_mtopConnectorHelper.getApiUrl(), apiID.m_apiProperty);
	    return null;
	    
	}
	
	/**
	 * Creates the header map if it is missing, then writes taskId and the async value as a string
	 * from the fetch-later answer. Returns quietly if any input is missing. The fetch-later task
	 * calls this just before asyncRetryApiCall.
	 */
	public void addTaskIdToHeader(ApiID apiID, AsyncMtopResult param) {
		if (apiID == null || apiID.m_apiProperty == null || param == null) {
			return;
		}
		if (apiID.m_apiProperty.getInputConnectionHeader() == null) {
			apiID.m_apiProperty
					.setInputConnectionHeader(new HashMap<String, String>());
		}
		apiID.m_apiProperty.getInputConnectionHeader().put("taskId",
				param.getTaskId());
		apiID.m_apiProperty.getInputConnectionHeader().put("async",
				param.getAsync() + "");
	}
	
	/**
	 * Helpers from the latest call; each call overwrites them.
	 */
	TopConnectorHelper topConnectorHelp;
	MTOPConnectorHelper ch;

	
}
