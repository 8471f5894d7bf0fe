/*
 * Extends the base business with a base URL taken from SDKConfig, a slot for the listener that
 * receives request results, and holder classes that bundle a request's id, type, context, request
 * object, listener list or ApiResult. destroy clears the listener and then runs the base teardown,
 * which releases the application and handler.
 */
package com.taobao.business;

import android.app.Application;
import android.taobao.apirequest.ApiID;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.MultiTaskAsyncDataListener;
import android.taobao.common.SDKConfig;

import java.util.List;

/**
 * 远程操作基类
 * 
 */
public class BaseRemoteBusiness extends BaseBusiness
{
	
	public enum RequestStatus
	{
		REQUESTING, FINISHED
	}
	
	public enum RequestMode
	{
		SERIAL, PARALLEL
	}
	
	/**
	 * 默认请求基础地址
	 */
	protected String BASE_URL;
	
	/**
	 *  远程请求完成以后的回调接口
	 */
	protected IRemoteBusinessRequestListener mRequestListener;
	
	/**
	 *  远程请求完成的消息
	 */
	public static final int MSG_RQS_ARRIVED = 0x0;
	
	public static final int REQ_TYPE_INVALID = -1; // 无效请求类型
	
	public BaseRemoteBusiness(Application app)
	{
		super(app);
		// Read once at construction, so a later change to the global base URL does not reach an
		// existing instance.
		BASE_URL = SDKConfig.getInstance().getGlobalBaseUrl();
	}
	
	public void setRemoteBusinessRequestListener(IRemoteBusinessRequestListener listener)
	{
		mRequestListener = listener;
	}
	
	/**
	 * 重新请求
	 * @param apiID
	 */
	public void retryRequest(ApiID apiID)
	{
		
	}
	
	/**
	 * Cancel request
	 * @param apiID
	 */
	public void cancelRequest(ApiID apiID)
	{
		
	}
	
	/**
	 *  destroy
	 */
	@Override
	public void destroy()
	{
		mRequestListener = null;
		super.destroy();
	}
	
	/**
	 * 封装listasyndatalistener
	 */
	protected class ApiContextBatchWrapper
	{
		/**
		 * The wrapper classes are inner and non-static, so they can only be created through an
		 * enclosing BaseRemoteBusiness instance.
		 */
		public Object context; // 上下文对象
		public ApiID apiId; // 请求Id
		public int requestType; // 请求类型
		public List<MultiTaskAsyncDataListener> listenerList; // 监听队列
	}
	
	/**
	 *  封装apicontext
	 */
	protected class ApiContextWrapper
	{
		public Object context; // 上下文对象
		public Object requestDo; // 请求Do
		public ApiID apiId; // 请求Id
		public int requestType; // 请求类型
	}
	
	/**
	 *  消息结构
	 */
	protected class MessageWrapper
	{
		public Object requestDo; // 请求Do
		public ApiID apiId; // 请求Id
		public int requestType; // 请求类型
		public Object context; // 保存context
		public ApiResult apiResult; // resultObject
		
		/**
		 * Stores the arguments as given, with no copying or null checks.
		 */
		public MessageWrapper(Object requestDo, ApiID apiId, int requestType, Object context, ApiResult apiResult)
		{
			this.requestDo = requestDo;
			this.apiId = apiId;
			this.requestType = requestType;
			this.context = context;
			this.apiResult = apiResult;
		}
	}
}
