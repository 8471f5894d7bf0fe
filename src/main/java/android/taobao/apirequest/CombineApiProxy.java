/*
 * Collects ApiProxy objects keyed by the API_NAME field of their input object and sends them
 * together as one BigPipe request. Each proxy's parameters are signed, serialized to JSON and
 * joined into a single "apis" array parameter for ApiRequestMgr. BigPipeListenerImp routes each
 * received chunk by its "api" field to the matching proxy's listener. CombineListener sends
 * progress and failures to all listeners and sets a static downgrade flag on failure. Once that
 * flag is set, every instance sends each proxy as a separate request instead. Proxies must be
 * added with addProxy before asyncApiCall.
 */
package android.taobao.apirequest;

import android.taobao.common.SDKConstants;
import android.taobao.util.Parameter;
import android.taobao.util.TaoLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.statistic.TBS;
import com.taobao.tao.timestamp.TimeStampManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CombineApiProxy是ApiProxy的一个管理类。
 *
 * 所有的添加到CombineApiProxy内部的ApiProxy会被遍历访问。
 */
@SuppressWarnings("unchecked")
public class CombineApiProxy  implements IApiProxy{

	/**
	 * Used both as the BigPipe connect URL and as an input when each API's sign is computed;
	 * setDefaultUrl replaces it for all instances.
	 */
	private static String defaultBigPipeUrl = "http://api.bigpipe.example:9999/rest/bigPipe.do";
	/**
	 * Shared by all instances: after CombineListener sets it, every later _asyncApiCall takes the
	 * per-proxy downgrade path until setmDowngrade(false) is called.
	 */
	private static boolean mDowngrade = false;

	public static void setmDowngrade(boolean mDowngrade) {
		CombineApiProxy.mDowngrade = mDowngrade;
	}

	public static void setDefaultUrl(String url) {
		CombineApiProxy.defaultBigPipeUrl = url;
	}

	/** 存放ApiProxy的容器 */
	private Map<String, ApiProxy> proxyMap = new ConcurrentHashMap<String, ApiProxy>();
	/**
	 * Has the same keys as proxyMap but only for proxies that have a listener; a proxy without one
	 * is still sent, but its results reach no one.
	 */
	private Map<String, MultiTaskAsyncDataListener> listenerMap = new ConcurrentHashMap<String, MultiTaskAsyncDataListener>();

	/** 一些私有的数据，比如上下文信息等 */
	private Object context;
	public Object getContext() {
		return context;
	}
	public void setContext(Object context) {
		this.context = context;
	}
	
	
	/**
	 * A null or not-ready proxy throws, an empty API_NAME returns false, and a second proxy with
	 * the same API_NAME throws, so each API appears at most once per batch.
	 */
	public boolean addProxy(ApiProxy proxy) throws BadApiProxyException{
		if (null != proxy && proxy.isReadyToCall()) {
			
			//拿到apiproxy中的接口名，作为map的key
			Object inputObj = proxy.getInputDO();
			String key = (String) ReflectUtil.getPublicFieldValueByName("API_NAME", inputObj);
			if (key == null || key.length() == 0) {
				TaoLog.Loge("TaoSdk.ApiRequest", "addProxy failed.proxy=" + proxy.toString());
				 return false;
			}else {
				if (proxyMap.containsKey(key)) {
					throw new BadApiProxyException("duplicated proxy!");
				}else {
					proxyMap.put(key, proxy);
					if(proxy.getListener() != null){
						listenerMap.put(key, proxy.getListener());
					}
				}
			}
		}else {
			throw new BadApiProxyException("proxy miss param!");
		}
		return true ;
	}

	class CombineListener implements AsyncDataListener {
		/**
		 * Each listener gets the same progress values together with its own proxy's apicontext;
		 * exceptions are caught per listener, so one failing listener does not stop the rest.
		 */
		public void onProgress(String desc,int size,int total){
			for(Map.Entry<String, ApiProxy> entry : proxyMap.entrySet()){
				if(entry.getValue() == null)
					continue;
				ApiProxy apiProxy = entry.getValue();
				String key = entry.getKey();
				MultiTaskAsyncDataListener lis = listenerMap.get(key);
				if (null != lis && null != apiProxy) {
					try {
						lis.onProgress(apiProxy.apicontext, desc, size, total);
					} catch (Exception e) {
						e.printStackTrace();
						TBS.Adv.onCaughException(e);
					}
				} else {
					TaoLog.Logw("TaoSdk.ApiRequest", "null listener or aproxy!");
				}
			}
			return ;
		}
		public void onDataArrive(ApiResult res){
			TaoLog.Logv("TaoSdk.ApiRequest", "CombineListener " + res);
			for(Map.Entry<String, ApiProxy> entry : proxyMap.entrySet()){
				if(entry.getValue() == null)
					continue;
				ApiProxy apiProxy = entry.getValue();
				String key = entry.getKey();
				MultiTaskAsyncDataListener lis = listenerMap.get(key);
				if (null != lis && null != apiProxy) {
					// Listeners are told about the combined result here only when it is an API
					// failure; successful per-API data arrives through BigPipeListenerImp instead.
					if(!res.isApiSuccess()){
						try {
							lis.onDataArrive(apiProxy.apicontext, res);
						} catch (Exception e) {
							e.printStackTrace();
							TBS.Adv.onCaughException(e);
						}
					} else {
						TaoLog.Logw("TaoSdk.ApiRequest", "null listener or aproxy!");
					}
				}
			}
			//埋点
			if (!res.isSuccess() && res.timeoutTime == 0 &&
					!res.getDescription().equalsIgnoreCase(ApiConnector.NO_NETWORK)) {
				TBS.Ext.commitEvent("Page_Cert", SDKConstants.ID_PAGE_SDK_BIGPIPE_DOWNGRADE, ("res:" + res.resultCode + ",des:" + res.description));
				mDowngrade = true;
			}
			if (!res.isApiSuccess()) {
				TBS.Ext.commitEvent("Page_Cert", SDKConstants.ID_PAGE_SDK_BIGPIPE_DOWNGRADE, ("res2:" + res.errCode + ",des:" + res.getDescription()));
				mDowngrade = true;
			}
		}
	}

	// BigPipe回包监听类
	class BigPipeListenerImp implements BigPipeListener {
		@Override
		public ApiResult onApiReceived(int length, byte[] data) {
			String str = new String(data);
			TaoLog.Logv("bigpipe", "onApiReceived " + length + ", Data："+ str);

			JSONObject jsonObject = (JSONObject) JSON.parse(data);
			String apiStr=jsonObject.getString("api");

			if(apiStr == null){
				// errinfo
				ApiResult result = new ApiResult(200);

				try {
					JSONArray objs = jsonObject.getJSONArray("ret");
					// Any exception while reading "ret", including the array being absent, yields
					// FAIL_INTERNAL_EXCEPTION with the exception message.
					String[] rets = new String[objs.size()];
					for (int i = 0; i < objs.size(); i++) {
						rets[i] = objs.getString(i);
					}
					
					if (rets != null && rets.length > 0) {
						ApiResponse response = new ApiResponse();
						response.parserRet(rets);
						result.setErrCode(response.errCode);
						result.setErrDescription(response.errInfo);
					}
				} catch (Exception e) {
					result.setErrCode("FAIL_INTERNAL_EXCEPTION");
					result.setErrDescription(e.getMessage());
				}
				return result;
			}else{
				ApiProxy apiProxy = proxyMap.get(apiStr);
				MultiTaskAsyncDataListener lis = listenerMap.get(apiStr);
				if (null != apiProxy && null != lis) {
					MTOPConnectorHelper connectorHelper = new MTOPConnectorHelper(null);
					ApiResult result = connectorHelper.syncParser(data, apiProxy.apiMetaData.className);
					try {
						lis.onDataArrive(apiProxy.apicontext, result);
					} catch (Exception e) {
						e.printStackTrace();
						TBS.Adv.onCaughException(e);
					}
				} else {
					TaoLog.Logw("TaoSdk.ApiRequest", "null listener or aproxy in onApiReceived api =!" + apiStr);
				}
			}
			
			return null;
		}
		
	}

	// 异步批量请求
	public ApiID asyncApiCall() {
		return _asyncApiCall(false,null);
	}

	// 异步批量请求
	public ApiID asyncApiCall(String ttid) {
		return _asyncApiCall(false,ttid);
	}
	
	// 异步降级请求
	public ApiID _asyncDowngradeCall(boolean isretry) {
		TaoLog.Logv("TaoSdk.ApiRequest", "_asyncDowngradeCall ");
		// Collects the separate ApiIDs so that cancelApiCall can cancel them together; proxies
		// without a listener are skipped, and a proxy whose call throws is logged and left out.
		CombineApiID comApiID = new CombineApiID(null, null);
		for (Map.Entry<String, ApiProxy> entry : proxyMap.entrySet()) {
			if (entry.getValue() == null)
				continue;
			ApiProxy apiProxy = entry.getValue();
			String key = entry.getKey();
			MultiTaskAsyncDataListener multiListener = listenerMap.get(key);
			if ((null != multiListener) && (null != apiProxy)) {
				try {
					// Each proxy is sent on its own, using its own metadata, instead of the shared
					// BigPipe URL.
					ApiID apiID = apiProxy.asyncApiCall(apiProxy.apiMetaData.baseUrl, apiProxy.apiMetaData.inputDO, 
							apiProxy.apiMetaData.className, multiListener, 
							apiProxy.apiMetaData.property, apiProxy.apiMetaData.convertor);
					comApiID.add(apiID);
				} catch (Exception e) {
					e.printStackTrace();
					TBS.Adv.onCaughException(e);
				}
			}
		}
		return comApiID;
	}

	// 异步批量请求具体实现
	private ApiID _asyncApiCall(boolean isretry,String ttid) {

		if (mDowngrade) {
			return _asyncDowngradeCall(isretry);
		}

		//初始化property参数
		ApiProperty property = new ApiProperty();
		property.setBigPipeMode(true);
		property.m_bigPipeListener = new BigPipeListenerImp(); 
		// The timestamp is converted from milliseconds to seconds, and the same value is used when
		// signing every API and when building the URL, so they match.
		long time = TimeStampManager.instance().getCurrentTimeStamp();
		time /= 1000;

		List<String> apisList =  _genBigPipeHttpParamsMap(proxyMap,isretry,time);
		String apis = convertApisListToStr(apisList);

		MTOPBigPipeConnectorHelper connectorHelper = new MTOPBigPipeConnectorHelper(null,defaultBigPipeUrl);
		connectorHelper.setSign(false); // 是否需要签名
		connectorHelper.setCustomTtid(ttid);
		Parameter mParam = new Parameter();
		mParam.putParam("apis", apis);
		connectorHelper.setExcludeDataParam(mParam);

		String requestUrl = connectorHelper.getApiUrlBigPipe(time);
		TaoLog.Logw("bigpipe", "url=" + requestUrl);
		return ApiRequestMgr.getInstance().asyncConnect(requestUrl, new CombineListener(), property);
	}

	/**
	 * On a first send, every proxy's success flag is reset; on a retry, proxies whose isSuccess()
	 * is true are left out. Each entry holds v, api, data, sign and, if needed, ecode. An empty
	 * map returns null, which convertApisListToStr turns into "[]".
	 */
	private List<String> _genBigPipeHttpParamsMap(Map<String, ApiProxy> requestMap,boolean isRetry, long time){
		if(requestMap == null || requestMap.size() < 1){
			return null;
		}
		Map<String, String> requestParams = null;
		List<String> mid_list = new ArrayList<String>();

		for(Map.Entry<String, ApiProxy> entry : requestMap.entrySet()){
			if(entry.getValue() == null)
				continue;

			requestParams = new HashMap<String, String>();
			ApiProxy apiProxy = entry.getValue();
			if (isRetry) {
				if (apiProxy.isSuccess()) {
					continue;
				}
			}else {
				apiProxy.setSuccess(false);
			}
			Object apiObject = apiProxy.getInputDO();
			Object versionObject = ReflectUtil.getPublicFieldValueByName("VERSION", apiObject);
			if (versionObject != null) {
				requestParams.put("v", versionObject.toString());
			}
			Object apiNameObject = ReflectUtil.getPublicFieldValueByName("API_NAME", apiObject);
			if(apiNameObject != null){
				requestParams.put("api", apiNameObject.toString());
			}
			// 获取mtop 的sign ecode 参数
			boolean bNeedEcode = false;
			Object objNeedEcode = ReflectUtil.getPublicFieldValueByName("NEED_ECODE", apiObject);
			if (objNeedEcode != null) {
				// NEED_ECODE must hold a Boolean when present, since the value is cast directly.
				bNeedEcode = (Boolean) objNeedEcode;
			}
			
			MTaoApiRequest<ApiResponse> request = ReflectUtil.convert(apiObject,true);
			request.processDataParam();
			
			//业务参数
			requestParams.put("data", request.params.get("data"));
			
			
			//sign参数 签名参数与业务参数一致
			HashMap<String,String> signMap = (HashMap<String, String>) ((HashMap<String, String>) requestParams).clone();
			request.addSysParamBigPipe(signMap, time,bNeedEcode);

			requestParams.put("sign", request.doSign(defaultBigPipeUrl,signMap));
			String ecode=signMap.get("ecode");
			if(bNeedEcode && ecode != null){
				requestParams.put("ecode",ecode);
			}


			String apiParamJson = JSON.toJSONString(requestParams);

			if(apiParamJson != null && apiParamJson.length() > 0)
				mid_list.add(apiParamJson);

		}
		return mid_list;
	}

	/**
	 * Joins the non-empty JSON strings with commas and drops the trailing comma: ["{a}","{b}"]
	 * becomes "[{a},{b}]", and a null or empty list becomes "[]".
	 */
	private String convertApisListToStr(List<String> apisList){
		StringBuilder sb = new StringBuilder();
		String dataStr = "[";
		if(apisList != null && apisList.size() > 0){
			for(String apiStr : apisList){
				if(apiStr != null && apiStr.length() > 0){
					sb.append(apiStr).append(",");
				}
			}
			if(sb.toString().length() > 1){
				dataStr+=sb.substring(0, sb.toString().length()-1);
			}
		}
		dataStr+="]";
		return dataStr;
	}

	// 删除任务
	@Override
	public boolean cancelApiCall(ApiID apiID) {
		// A CombineApiID comes from the downgrade path and cancels each of its connections; any
		// other ID is a single BigPipe connection.
		if(apiID instanceof CombineApiID) {
			return CombineApiID.cancelConnect((CombineApiID) apiID);
		}else{
			return ApiRequestMgr.getInstance().cancelConnect(apiID);
		}
	}

	@Override
	public ApiID asyncRetryApiCall(ApiID apiID) {
		// The given apiID is not used and no ttid is sent; unless downgraded, only proxies not yet
		// marked successful are sent again, while the downgrade path sends every proxy that has a
		// listener.
		return _asyncApiCall(true,null);
	}

}
