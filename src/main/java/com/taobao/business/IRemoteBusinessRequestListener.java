package com.taobao.business;

import android.taobao.apirequest.ApiID;
import android.taobao.apirequest.ApiResult;

/**
 * 远程请求的Listener
 * 
 */
public interface IRemoteBusinessRequestListener
{
	/**
	 * 接口请求完成后的回调
	 * @param requestDo 每次请求需要的所有请求参数，挂载于远程请求流程中。相关业务类在其中定义自己的业务逻辑。
	 * @param requestType 请求类型
	 * @param resultObj 请求的结果。业务类型自定，非ApiResult。
	 */
	public void onSuccess(BaseRemoteBusiness business, Object requestDo, int requestType,Object resultObj);
	
	/**
	 * On failure the raw ApiResult and ApiID are passed, instead of the business-defined result
	 * object.
	 */
	public void onError(BaseRemoteBusiness business, Object requestDo, int requestType, ApiID apiID, ApiResult apiResult);

}
