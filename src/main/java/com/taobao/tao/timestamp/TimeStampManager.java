/*
 * Keeps a server-aligned clock whose current value is the last server timestamp plus the monotonic
 * time elapsed since it was stored, so changing the device clock does not shift it. pullTimeStamp
 * sends an asynchronous request and tracks its progress in timeFlag. It notifies listeners with
 * onStart and then onReceived, and on success resets both baselines together. getCurrentTimeStamp
 * and onCreated start a pull only while the state is ERROR, and onStop cancels an in-flight
 * request so a later read retries.
 */
package com.taobao.tao.timestamp;

import android.os.SystemClock;
import android.taobao.apirequest.ApiID;
import android.taobao.apirequest.ApiProxy;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.MultiTaskAsyncDataListener;
import android.taobao.util.TaoLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 *  时间戳管理器<br>
 *  该管理器保留了一个系统启动以来的时间基线值和一个从服务器获取到的基准的时间戳，<br>
 *  以此来维持一个当前时间戳的Offset。
 *  
 *  具体说来就是<br>
 *  baseTimeElapsed是系统启动以后的时钟基线,用它来保证时间戳的运行不会因为系统时间的变化而变化<br>
 *  baseServerTimeStamp最后一次从服务器获取到的系统时间戳作为offset的另外一个基线。<br>
 *  
 *  获取当前时间戳实际就是<br>
 *  baseServerTimeStamp + (SystemClock.elapsedRealtime() - baseTimeElapsed)
 *  
 *  每次从服务器获取到时间戳后，两个基线会一起更新，以保证两个基线的同步性
 */
public class TimeStampManager {

	public String TAG   = "TimeStampManager";
	
	public static final String TIMESTAMP_ACTION = "com.taobao.tao.timestamp.action.TIMESTAMP_ACTION";

	public static final int TIME_FLAG_ERROR   = -1;
	public static final int TIME_FLAG_LOADING = 0;
	public static final int TIME_FLAG_LOADED  = 1;

	/**
	 * ERROR is the initial state, so the first getCurrentTimeStamp or onCreated call triggers a
	 * pull.
	 */
	private int  timeFlag = TIME_FLAG_ERROR;

	//基准时间(系统启动以后)
	private long baseTimeElapsed = SystemClock.elapsedRealtime();
	//基准服务器时间戳
	private long baseServerTimeStamp = new Date().getTime();
	
	private GetTimeStampRequest request = null;	
	private ApiProxy apiProxy = null;
	private ApiID apiID = null;
	/**
	 * Each pull calls onStart on every listener, then onReceived with the final flag.
	 */
	private List<TimeStampStateListener> callbacks;

	private static class SingletonHolder {
		private static TimeStampManager instance = new TimeStampManager();
	}

	public static TimeStampManager instance(){
		return SingletonHolder.instance;
	}

	public TimeStampManager(){
		request = new GetTimeStampRequest();
		callbacks = new ArrayList<TimeStampStateListener>();
	}
	
	/**
	 * 自行触发拉取时间戳。该时间戳的拉取如果已经处于拉取过程中，那么本次调用会忽略（强制拉取时取消正在进行的请求并重新发起）。
	 * @param forceUpdate 正在拉取时是否强制重新拉取
	 * @return 返回请求是否真的即将发送出去。
	 */
	public boolean pullTimeStamp(boolean forceUpdate){
		// A pull already in flight is either kept, returning false, or cancelled so that a fresh
		// request replaces it.
		if(timeFlag == TIME_FLAG_LOADING){
			if(!forceUpdate) return false;
			if(apiID!=null&&apiProxy!=null){
				apiProxy.cancelApiCall(apiID);
				TaoLog.Logd(TAG,"get time stamp has been canceled");
			}
		}
		
		timeFlag = TIME_FLAG_LOADING;
		for(TimeStampStateListener listener:callbacks){
			listener.onStart();
		}
		
		// A new proxy is created for each pull, and apiProxy and apiID are kept so that onStop or
		// a forced pull can cancel this call.
		apiProxy = new ApiProxy(null);
		apiID = apiProxy.asyncApiCall(request
				, GetTimeStampResponse.class
				,new MultiTaskAsyncDataListener(){
					@Override
					public void onProgress(Object apicontext, String desc,
							int currentProgress, int total) {
						timeFlag = TIME_FLAG_LOADING;
					}
					@Override
					public void onDataArrive(Object apicontext, ApiResult res) {
						// Failure is assumed first, and only a parsed numeric t sets LOADED. A
						// null result, a failed call, or a bad cast or parse all report ERROR.
						timeFlag = TIME_FLAG_ERROR;
						if(res!=null&&res.isApiSuccess()){
							try{
								GetTimeStampData data =(GetTimeStampData)((GetTimeStampResponse)res.data).getData();
								String t = data.getT();
								long serverTimeStamp = Long.parseLong(t);
								// For example, t=1000000 stored at elapsed 5000 makes
								// getCurrentTimeStamp return 1000500 once elapsed reaches 5500.
								updateTimeStamp(serverTimeStamp);
								timeFlag = TIME_FLAG_LOADED;
								for(TimeStampStateListener listener:callbacks){
									listener.onReceived(timeFlag);
								}
								TaoLog.Logd(TAG,"get service time stamp success ,t:"+t);
								// Returning here skips the shared notification below, so listeners
								// hear onReceived only once per response.
								return;
							}catch (Exception e) {
								timeFlag = TIME_FLAG_ERROR;
							}
						}
						for(TimeStampStateListener listener:callbacks){
							listener.onReceived(timeFlag);
						}
					}
				});
		TaoLog.Logd(TAG,"start pull time stamp from server");
		return true;
	}
	
	/**
	 * 检查当前时间戳情况。如果时间戳没有被初始化过，则初始化该时间戳。
	 * @return 是否在此次调用中开始拉取时间戳
	 */
	public synchronized boolean pullTimeStampIfNeeded(){
		// Only ERROR triggers a pull; LOADING and LOADED return false, so this path never
		// refreshes a loaded timestamp.
		if(timeFlag==TIME_FLAG_ERROR) {
			return pullTimeStamp(false);
		}
		return false;
	}
	
	private synchronized void updateTimeStamp(long serverTimeStamp){
		baseTimeElapsed     = SystemClock.elapsedRealtime();
		baseServerTimeStamp = serverTimeStamp;
		TaoLog.Logd(TAG,"update baseServerTimeStamp: " + baseServerTimeStamp + " | update baseTimeElapsed: " + baseTimeElapsed);
	}
	
	/**
	 * 获取当前的Polling服务时间戳
	 * @return 当前时间戳的Long形式
	 */
	public long getCurrentTimeStamp(){
		// The value is computed before any pull starts, so a call made in the ERROR state returns
		// the current baselines (initially device time), and refreshed values appear only on later
		// calls.
		long currentTimeStamp = baseServerTimeStamp + (SystemClock.elapsedRealtime() - baseTimeElapsed);
		pullTimeStampIfNeeded();
		return currentTimeStamp;
	}
	
	/**
	 * 获取当前时间戳的状态。
	 * @return TIME_FLAG_ERROR  错误(包括未开始的状态)
	 * TIME_FLAG_LOADING  正在加载
	 * TIME_FLAG_LOADED 已经初始化完毕
	 */
	public int getTimeStampState(){
		return timeFlag;
	}
	
	public void addTimeStampStateListener(TimeStampStateListener listener){
		// Duplicate registrations, judged by equals, are ignored.
		if(!callbacks.contains(listener)){
			callbacks.add(listener);
		}
	}
	
	public void removeTimeStampListener(TimeStampStateListener listener){
		callbacks.remove(listener);
	}
	
	public void onCreated(){
		pullTimeStampIfNeeded();
	}
	
	public void onStop(){
		// Only an in-flight pull with a stored proxy and id is cancelled; otherwise the state is
		// left unchanged.
		if(timeFlag == TIME_FLAG_LOADING){
			if(apiID!=null&&apiProxy!=null){
				apiProxy.cancelApiCall(apiID);
				// as not started, so the next call pulls again
				timeFlag = TIME_FLAG_ERROR;
			}
		}
	}

}
