/*
 * Supplies this device's id through a process-wide singleton. It looks in memory first, then in
 * the "deviceId_store" preferences where the id is kept as JSON, and finally asks a remote
 * service. getDeviceID runs that lookup on a new single-thread executor and returns a Future;
 * while the previous future is still pending it returns that same future. getLocalDeviceID checks
 * only memory and storage. saveDeviceID stores the JSON together with a created flag. clear wipes
 * the in-memory id and the stored JSON but keeps the created flag, so a later remote request
 * reports new_device as false.
 */
package android.taobao.deviceid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.MTOPConnectorHelper;
import android.taobao.common.i.IDeviceIDManager;
import android.taobao.util.PhoneInfo;
import android.taobao.util.TaoLog;
import android.text.TextUtils;

import com.taobao.statistic.core.Device;
import com.taobao.statistic.core.DeviceInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import mtop.sys.newDeviceId.Data;
import mtop.sys.newDeviceId.Request;
import mtop.sys.newDeviceId.Response;

import org.json.JSONObject;

public class DeviceIDManager implements IDeviceIDManager {
	private static final String DEVICEID = "deviceId";
	
	private static final String DEVICEID_CREATED = "deviceId_created";

	private static final String DEVICEID_STORE = "deviceId_store";

	private static final String DEVICEID_JSONINFO = "deviceId_jsoniInfo";// 正在使用的key
	
	private static final String TAG = "DeviceIdManager";
	
	private static DeviceIDManager sInstance;
	
	
	public synchronized static DeviceIDManager getInstance() {
		if (sInstance == null) {
			sInstance = new DeviceIDManager();
		}

		return sInstance;
	}

	private DeviceIDManager() {
	}
	
	@Override
	public void clear(Context context, String appkey) {
		
		// The memory copy is cleared first and the stored JSON is then emptied, so the next
		// getDeviceID has to go to the remote service.
		mDeviceId = null;
		deleteDeviceID(context);
	}
	
	private String mDeviceId;
	
	/**
	 * This becomes true only when getSharePreferenceDeviceID reads a stored created flag of "1",
	 * and it is sent inverted as new_device.
	 */
	private boolean mCreated;
	
	private Future<String> mLastFuture;
	

	/**
	 * 远程获取设备ID
	 */
	private String getRemoteDeviceID(Context context) {
		Request request = new Request();
		Device device = DeviceInfo.getDevice(context);
		//得到全局设备号，按拼接udid，imei，imsi
		String device_global_id = device.getUdid() + device.getImei() + device.getImsi();
		
		// An empty combined id returns null without any network request.
		if(TextUtils.isEmpty(device_global_id)){
			return null;
		}
		request.setDevice_global_id(device_global_id);
		
		request.setNew_device(!mCreated);
		request.setC0(Build.BRAND);
		request.setC1(Build.MODEL);
		request.setC2(PhoneInfo.getOriginalImei(context));
		request.setC3(PhoneInfo.getOriginalImsi(context));
		request.setC4(PhoneInfo.getLocalMacAddress(context));
		request.setC5(PhoneInfo.getSerialNum());
		request.setC6(PhoneInfo.getAndroidId(context));
		MTOPConnectorHelper ch = new MTOPConnectorHelper(
				Response.class);
		ch.setInputObj(request);
		// The request goes out with no cache property.
		Object obj = ApiRequestMgr.getInstance().syncConnect(ch, null);
		String ret = null;
		if(obj != null && obj instanceof  ApiResult){
			ApiResult result = ((ApiResult)obj);
			// The id is returned and saved only when both the transport and the API report
			// success; in every other case the result is null and nothing is stored.
			if(result.isSuccess() && result.isApiSuccess()){
				Response response = (Response) result.data;
				Data data = (Data) response.getData();
				ret = data.getDevice_id();
				saveDeviceID(context, ret);
			}
		}

		return ret;

	}

	/**
	 * 获得本地设备ID
	 */
	private String getSharePreferenceDeviceID(Context context) {
		if (context != null) {
			SharedPreferences storage = context.getSharedPreferences(
					DEVICEID_STORE, Context.MODE_PRIVATE);
			// The stored value is JSON holding a deviceId field. An empty value or a missing field
			// gives an empty result, and a parse failure returns null.
			String deviceInfo = storage.getString(DEVICEID_JSONINFO, "");
			String created = storage.getString(DEVICEID_CREATED, "0");
			if(TextUtils.equals(created, "1")){
				mCreated = true;
			}
			TaoLog.Logi(TAG,"mydeviceId  getSharedPreferences  deviceInfo:"+deviceInfo);
			String result = null;
			if (!TextUtils.isEmpty(deviceInfo)) {
				try {
					JSONObject json = new JSONObject(deviceInfo);
					result = json.optString(DEVICEID);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			return result;
		}
		return null;
	}

	/**
	 * 保存设备号
	 */
	private void saveDeviceID(Context context, String deviceId) {
		// An empty id is neither kept in memory nor written to storage, so the earlier values stay
		// as they were.
		if(TextUtils.isEmpty(deviceId)){
			return ;
		}
		
		mDeviceId = deviceId;
		
		Map<String, String> deviceIdInfo = new HashMap<String, String>();
		deviceIdInfo.put(DEVICEID, deviceId);
		SharedPreferences storage = context.getSharedPreferences(
				DEVICEID_STORE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();
		JSONObject json = new JSONObject(deviceIdInfo);
		TaoLog.Logi(TAG,"mydeviceId savejson:"+json.toString());
		editor.putString(DEVICEID_JSONINFO, json.toString());
		// deleteDeviceID leaves this flag in place, so the device still counts as created after a
		// clear.
		editor.putString(DEVICEID_CREATED, "1");
		editor.commit();
	}

	/**
	 * 删除本地的设备号
	 */
	private void deleteDeviceID(Context context) {
		TaoLog.Logi(TAG,"deleteSharePreferenceId");
		SharedPreferences storage = context.getSharedPreferences(
				DEVICEID_STORE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();
		editor.putString(DEVICEID_JSONINFO, "");
		editor.commit();
	}

	@Override
	public Future<String> getDeviceID(final Context context,
			String appkey) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		
		//如果已经创建一个未做完的任务，返回任务
    	if(mLastFuture != null && !mLastFuture.isDone()){
    		TaoLog.Logi(TAG,"getDeviceID return last");
    		return mLastFuture;
    	}
		
		TaoLog.Logi(TAG,"getDeviceID work");
		
		// Each new lookup runs on its own single-thread executor, separate from any earlier one.
		FutureTask<String> future = new FutureTask<String>(new Callable<String>(){

			@Override
			public String call() {
				// The remote service is asked only when neither memory nor storage holds a
				// non-empty id.
				if(TextUtils.isEmpty(mDeviceId)){
					mDeviceId = getSharePreferenceDeviceID(context);
				}
				
				if(TextUtils.isEmpty(mDeviceId)){
					mDeviceId = getRemoteDeviceID(context);
				}
				return mDeviceId;
			}
		});
		executor.execute(future);
		// the worker thread ends once the task is done
		executor.shutdown();
		// The future is kept so that calls made while it is pending share it. After it completes,
		// the next call starts a new lookup, which returns the id from memory if one was found.
		mLastFuture = future;
		return future;
	}

	@Override
	public String getLocalDeviceID(Context context, String appkey) {

		// This never contacts the server, so it can return null or an empty string when no id is
		// stored yet.
		if(TextUtils.isEmpty(mDeviceId)){
			mDeviceId = getSharePreferenceDeviceID(context);
		}
		
		return mDeviceId;
	}

}
