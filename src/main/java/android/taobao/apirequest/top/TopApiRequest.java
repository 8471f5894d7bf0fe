/*
 * Builds request URLs for a gateway that uses a sorted parameter map and sign-first URLs.
 * generalRequestUrl adds fixed system fields to the instance's TreeMap and signs them with the
 * static ISign, or with the global secret when the ISign gives nothing. It then writes "sign"
 * first, followed by every parameter in ascending key order.
 */
package android.taobao.apirequest.top;

import android.net.Uri;
import android.taobao.apirequest.ApiProxy;
import android.taobao.apirequest.ApiRequest;
import android.taobao.common.SDKConfig;
import android.taobao.common.SDKConstants;
import android.taobao.common.TaoToolBox;
import android.taobao.common.i.ISign;
import android.taobao.util.Base64;
import android.taobao.util.PhoneInfo;
import android.taobao.util.StringUtils;
import android.taobao.util.TaoLog;

import com.taobao.statistic.TBS;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class TopApiRequest extends ApiRequest {

	/**
	 * Hides the superclass field; every addParams call here writes to this sorted map, which keeps
	 * key order fixed.
	 */
	protected TreeMap<String, String> params = new TreeMap<String, String>();
	private static ISign mSign;
	private ApiProxy.DataStrConvertor mConvertor;
	public void setConvertor(ApiProxy.DataStrConvertor convertor){
		mConvertor = convertor;
	}
	
	@Override
	public String generalRequestUrl(String baseUrl) {

		StringBuffer url = new StringBuffer();

		// Each call puts these fields into the same map again, so a repeated call overwrites
		// timestamp and the other system fields.
		addParams("app_key", SDKConfig.getInstance().getGlobalAppkey());
		// 设置时间戳
		addParams("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date()));
		// 设置返回数据格式为json
		addParams("format", "json");
		// 设置签名方式 md5
		addParams("sign_method", "md5");

		String imei = PhoneInfo.getImei(SDKConfig.getInstance()
				.getGlobalContext());
		String imsi = PhoneInfo.getImsi(SDKConfig.getInstance()
				.getGlobalContext());

		// Both identifiers are Base64-encoded from their default-charset bytes before they are
		// added.
		imei = new String(Base64.encodeBase64(imei.getBytes()));
		imsi = new String(Base64.encodeBase64(imsi.getBytes()));

		addParams("imei", imei);
		addParams("imsi", imsi);

		// 硬编码的ttid
		addParams("ttid", "200001@taobao_android_3.4.6");

		String sign = null;

		// An empty result from the custom signer is logged and reported, then replaced by the
		// secret-based sign.
		if (mSign != null) {
			sign = mSign.getSign(params);
		
			if (StringUtils.isEmpty(sign)) {

				String api = params.get("api");
				
				String tbsLogStr = new StringBuilder()
						.append(api)
						.append(" : ")
						.append("sign failed")
						.toString();
				TaoLog.Loge("tag_sign", tbsLogStr);
				TBS.Ext.commitEvent("tag_sign", SDKConstants.ID_PAGE_SIGN_STAT, tbsLogStr); 
	
				sign = TaoToolBox.sign(params, SDKConfig.getInstance()
						.getGlobalAppSecret());
			}
		} else {
			sign = TaoToolBox.sign(params, SDKConfig.getInstance()
					.getGlobalAppSecret());
		}

		// Keys and values come from the same TreeMap in the same order, so index i pairs them.
		int num = params.size();
		Object[] keys = params.keySet().toArray();
		Object[] values = params.values().toArray();

		// "sign=" is appended directly, so baseUrl must already end in "?" or "&", as TOP_BASE_URL
		// does.
		url.append(baseUrl);
		url.append("sign=");
		url.append(sign);

		for (int i = 0; i < num; i++) {
			url.append("&");
			url.append((String) keys[i]);
			url.append("=");
			// Only values are Uri-encoded; keys are written unchanged.
			url.append(Uri.encode((String) values[i]));
		}
		return url.toString().replace(" ", "%20");
	}

	@Override
	public void addParams(String key, String value) {
		// Null keys or values are dropped without error.
		if (key == null || value == null) {
			return;
		}
		params.put(key, value);
	}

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

	public static void setISign(ISign sign) {
		mSign = sign;
	}

}
