/*
 * Builds signed gateway request URLs on top of ApiRequest's parameter map. Callers add URL
 * parameters and separate data parameters, then call any generalRequestUrl overload; all of them
 * reach the six-argument version. That version adds ttid and device fields and folds the data
 * parameters into one JSON "data" parameter. It then stamps time and appKey, signs through doSign,
 * adjusts "v", strips "appSecret" and "ecode", and lets the superclass render the URL. The imei,
 * imsi and ISign values are static and shared by every instance, so init and setISign must run
 * before URLs are built.
 */
package android.taobao.apirequest;

import android.content.Context;
import android.content.ContextWrapper;
import android.taobao.common.SDKConfig;
import android.taobao.common.SDKConstants;
import android.taobao.common.TaoSDK;
import android.taobao.common.i.ISign;
import android.taobao.deviceid.DeviceIDManager;
import android.taobao.util.PhoneInfo;
import android.taobao.util.TaoApiSign;
import android.taobao.util.TaoLog;
import android.text.TextUtils;

import com.taobao.securityjni.SecBody;
import com.taobao.statistic.TBS;
import com.taobao.tao.timestamp.TimeStampManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TaoApiRequest extends ApiRequest {
	/**
	 * Kept apart from the URL params and only turned into the single "data" parameter when a URL
	 * is built.
	 */
	protected HashMap<String, String> dataParams = new HashMap<String, String>();

	/**
	 * Reads both identifiers once into static fields; until this runs, imei and imsi are null for
	 * every request.
	 */
	public static void init(Context ctx) {
		imei = PhoneInfo.getImei(ctx);
		imsi = PhoneInfo.getImsi(ctx);
	}

	private static String imei;
	private static String imsi;

	/**
	 * Each element must be a Map.Entry<String, String>, as produced by entrySet().toArray(); any
	 * other element type throws ClassCastException, and a null array does nothing.
	 */
	public void addParams(Object[] urlParams) {
		if (urlParams == null) {
			return;
		}
		for (int i = 0; i < urlParams.length; i++) {
			this.addParams(
					((Map.Entry<String, String>) urlParams[i]).getKey(),
					((Map.Entry<String, String>) urlParams[i]).getValue());
		}
	}

	public void addDataParam(Object[] dataParams) {
		if (dataParams == null) {
			return;
		}
		for (int i = 0; i < dataParams.length; i++) {
			this.addDataParam(
					((Map.Entry<String, String>) dataParams[i]).getKey(),
					((Map.Entry<String, String>) dataParams[i]).getValue());
		}
	}

	public void addDataParam(Map<String, String> map) {
		if (map == null) {
			return;
		}
		// Goes through the array overload, so each entry still passes the per-pair null check.
		addDataParam(map.entrySet().toArray());
	}

	public void addDataParam(String key, String value) {
		// A pair with a null key or value is dropped silently rather than stored.
		if (key == null || value == null)
			return;
		dataParams.put(key, value);
	}

	/**
	 * Clears both maps so a reused instance does not carry "data", "t" or "sign" from an earlier
	 * request into the next URL.
	 */
	public void resetParams() {
		params.clear();
		dataParams.clear();
	}

	public String generalRequestUrl(boolean bNeedMachineCheck, String baseUrl) {
		// Note the argument order differs from the baseUrl-first overloads: this form signs and
		// never uses the big-pipe path.
		return generalRequestUrl(baseUrl, true, false, 0, bNeedMachineCheck);
	}

	public String generalRequestUrl(boolean bNeedMachineCheck, String baseUrl,
			boolean bNeedSign) {
		return generalRequestUrl(baseUrl, bNeedSign, false, 0, bNeedMachineCheck);
	}

	public String generalRequestUrl(boolean bNeedMachineCheck, String baseUrl,
			boolean bNeedSign, String ttid) {
		return generalRequestUrl(baseUrl, bNeedSign, false, 0,
				bNeedMachineCheck, ttid);
	}

	@Override
	public String generalRequestUrl(String baseUrl) {
		return generalRequestUrl(baseUrl, true);
	}

	public String generalRequestUrl(String baseUrl, boolean bNeedSign) {
		return generalRequestUrl(baseUrl, bNeedSign, false, 0, false);
	}

	private void _addParamTo(String key, String value, HashMap<String, String> addTo) {
		if (key == null || value == null) {
			return;
		}
		addTo.put(key, value);
	}

	/**
	 * Signs the parameters with the ISign object and/or the global AppSecret.
	 * 
	 * @param baseUrl
	 * @param addTo
	 * @return the sign, or null if none could be made
	 */
	String doSign(String baseUrl, HashMap<String, String> addTo) {
		String result = null;
		String api = addTo.get("api");
		TaoSDK.waitInit();

		// The custom signer runs on the map before "appSecret" is inserted, so it never sees the
		// secret.
		if (mSign != null) {
			String customSign = mSign.getSign(addTo);
			// Without a global secret the custom sign is returned as is, even when it is empty.
			if (TextUtils.isEmpty(SDKConfig.getInstance()
					.getGlobalAppSecret())) {
				result = customSign;
			} else {
				// The secret is put into the shared params map itself; generalRequestUrl removes
				// it again before rendering.
				_addParamTo("appSecret", SDKConfig.getInstance()
						.getGlobalAppSecret(), addTo);
				String oldSign = TaoApiSign.getSign(addTo);
				StringBuilder taglog = null;
				// Outcomes: both empty gives null; only one present gives that one; both present
				// gives the old sign, and a mismatch is only logged.
				if (TextUtils.isEmpty(customSign) && TextUtils.isEmpty(oldSign)) {
					taglog = new StringBuilder();
					taglog.append("api=" + api + "  two signs value are null ");
				}
				else if (TextUtils.isEmpty(customSign))
				{
					result = oldSign;
					taglog = new StringBuilder();
					taglog.append("api=" + api + " customSign is null --- oldSign==" + oldSign);
				}
				else {
					if (TextUtils.isEmpty(oldSign)) {
						result = customSign;
						taglog = new StringBuilder();
						taglog.append("api=" + api
								+ " old sign is null --- customSign==" + customSign);
					} else {
						if (!oldSign.equals(customSign)) {
							taglog = new StringBuilder();
							taglog.append("  customSign != old sign  api=" + api
									+ "----customSign==" + customSign + "---old Sign=="
									+ oldSign);
						}
						result = oldSign;
					}
				}
				// Any disagreement or missing sign is written to the log and sent as a statistics
				// event.
				if (taglog != null) {
					TaoLog.Loge("tag_sign", taglog.toString());
					TBS.Ext.commitEvent("tag_sign", SDKConstants.ID_PAGE_SIGN_STAT, taglog.toString()); 
				}
			}
		} else {
			// With no ISign the secret is the only way to sign; with no secret either, the result
			// stays null.
			TaoLog.Logd("tag_sign", "mSign is null!");
			if (TextUtils.isEmpty(SDKConfig.getInstance().getGlobalAppSecret())) {
				TaoLog.Loge("tag_sign", "必须提供继承ISign接口的加签对象或者Appsecret"+api);
			} else {
				TaoLog.Logd("tag_sign","old sign method with appsecret ");
				_addParamTo("appSecret", SDKConfig.getInstance()
						.getGlobalAppSecret(), addTo);
				result = TaoApiSign.getSign(addTo);
			}
		}

		return result;
	}

	public String generalRequestUrl(String baseUrl, boolean bNeedSign,
			boolean bBigPipe, long bigPipeTime) {
		return generalRequestUrl(baseUrl, bNeedSign, bBigPipe, bigPipeTime,
				false);
	}

	public String generalRequestUrl(String baseUrl, boolean bNeedSign,
			boolean bBigPipe, long bigPipeTime, boolean bMachineCheck) {
		return generalRequestUrl(baseUrl, bNeedSign, bBigPipe, bigPipeTime,
				bMachineCheck, null);
	}

	public String generalRequestUrl(String baseUrl, boolean bNeedSign,
			boolean bBigPipe, long bigPipeTime, boolean bMachineCheck,
			String ttid) {
		// 优先填充传进来的ttid字段
		if (ttid != null && !TextUtils.isEmpty(ttid)) {
			addParams("ttid", ttid);
		}
		// 没有传进来ttid字段的话，使用SDKConfig內存的ttid
		else {
			addParams("ttid", SDKConfig.getInstance().getGlobalTTID());
		}

		addParams("imei", imei);
		addParams("imsi", imsi);
		// The device ID is added only when non-empty.
		String deviceId=DeviceIDManager.getInstance().getLocalDeviceID(SDKConfig.getInstance().getGlobalContext(), SDKConfig.getInstance().getGlobalAppkey());
		if(!TextUtils.isEmpty(deviceId))
		{
			addParams("deviceId", deviceId);
		}
		
		if(dataParams.size() > 0) {
			// Runs before signing so the JSON "data" parameter is covered by the sign.
			processDataParam();
		}
		
		// 需要签名
		if (bNeedSign && !bBigPipe) {
			// Milliseconds divided down to whole seconds, e.g. 12345678 ms becomes "12345".
			long sysTime=TimeStampManager.instance()
					.getCurrentTimeStamp()/1000;

			// A "t" left from an earlier call is replaced so the signed time is current.
			if (params.containsKey("t")) {
				params.remove("t");
			}
			addParams("t", String.valueOf(sysTime));
			
			if (bMachineCheck) {
				SecBody body = new SecBody((ContextWrapper) SDKConfig
						.getInstance().getGlobalContext());
				// The machine-check value is derived from the same seconds value as "t".
				String wua = body.getSecBodyData(String.valueOf(sysTime));
				addParams("wua", wua);
			}

			// Added before signing so appKey is part of the signed set.
			addParams("appKey", SDKConfig.getInstance().getGlobalAppkey());

			// doSign may return null when no signer or secret is configured.
			super.addParams("sign", doSign(baseUrl, params));
		}

		// The big-pipe path skips signing entirely and uses the caller's time instead of the
		// current one.
		if (bBigPipe) {
			addParams("t", String.valueOf(bigPipeTime));
			addParams("appKey", SDKConfig.getInstance().getGlobalAppkey());

			// 大管道内不带api version
			if (params.containsKey("v")) {
				params.remove("v");
			}
		} else {
			if (!params.containsKey("v")) {
				// Added after signing, so when "v" was absent the sign was computed without it.
				params.put("v", "*");
			}
		}
		// appSecret只用于签名，签名后把此参数删除，避免直接暴露在url参数
		if (params.containsKey("appSecret")) {
			params.remove("appSecret");
		}

		// Whatever was stored under "ecode" never reaches the URL.
		if (params.containsKey("ecode")) {
			params.remove("ecode");
		}

		return super.generalRequestUrl(baseUrl);
	}

	protected void processDataParam() {
		// Serializes all data params into one JSON string, e.g. {k=1} becomes {"k":"1"}.
		JSONObject jso = new JSONObject(dataParams);
		super.addParams("data", jso.toString());
	}

	void addSysParamBigPipe(HashMap<String, String> params, long time,
			boolean bNeedEcode) {
		// Writes straight into the caller's map with put, bypassing the null checks used by
		// addParams.
		params.put("appKey", SDKConfig.getInstance().getGlobalAppkey());
		params.put("imei", imei);
		params.put("imsi", imsi);
		params.put("t", String.valueOf(time));
		if (bNeedEcode) {
			String ecode = SDKConfig.getInstance().getGlobalIEcodeProvider()
					.getEcode();
			// A null ecode is left out instead of being stored.
			if (ecode != null) {
				params.put("ecode", ecode);
			}
		}

	}

	/**
	 * Static, so one signer serves every TaoApiRequest in the process.
	 */
	private static ISign mSign;

	public static void setISign(ISign sign) {
		mSign = sign;
	}
}
