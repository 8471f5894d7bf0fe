/*
 * Connects the TOP gateway to the MTOP connector flow. getApiUrl calls topPreProcess, which turns
 * the object given to setInputObj into a TopApiRequest by reflection and adds sid, "v" and
 * "method". It then renders the URL against baseUrl. syncPaser parses the response bytes into
 * outDOClass with fastjson, and resultToApiResult maps the result to an error or success
 * ApiResult. setInputObj should be called before getApiUrl so that "v" and "method" are present.
 */
package android.taobao.apirequest.top;

import android.taobao.apirequest.ApiProxy;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.IEcodeProvider;
import android.taobao.apirequest.MTOPConnectorHelper;
import android.taobao.apirequest.ReflectUtil;
import android.taobao.common.SDKConfig;
import android.taobao.util.TaoLog;

import com.alibaba.fastjson.JSON;

import org.json.JSONException;
import org.json.JSONObject;

public class TopConnectorHelper extends MTOPConnectorHelper {

	// Final Keys
	private static final String TAG = "TOPConnectorHelper";

	public static final String ERROR_RESPONSE = "error_response";

	public static final String ERROR_CODE = "code";

	public static final String ERROR_DESCRIPTION = "msg";

	public static final String TOP_BASE_URL = "http://gw.api.taobao.com/router/rest?";

	// ////////////////////////////////
	// Private and Protected Fields //
	// ////////////////////////////////

	private String api;

	/**
	 * Static default used by the one-argument constructor and whenever baseUrl turns out blank.
	 */
	static String defaultBaseUrl = TOP_BASE_URL;

	private String baseUrl;

	// ////////////////////////////////
	// Protected Fields //
	// ////////////////////////////////
	protected Object inputObj;

	protected Class<?> outDOClass;
	
	private ApiProxy.DataStrConvertor mConvertor;

	public TopConnectorHelper(Class<?> outputDOClass) {
		super(outputDOClass);
		this.outDOClass = outputDOClass;
		this.baseUrl = defaultBaseUrl;
	}

	public TopConnectorHelper(Class<?> outputDOClass, String baseUrl) {
		super(outputDOClass, baseUrl);
		this.outDOClass = outputDOClass;
		this.baseUrl = baseUrl;
	}

	@Override
	public String getApiUrl() {
		TopApiRequest tapiRequest = topPreProcess();
		tapiRequest.setConvertor(mConvertor);
		String url = tapiRequest.generalRequestUrl(baseUrl);
		TaoLog.Logd(TAG, "url:" + url);
		return url;
	}

	@Override
	public void updateSid(String sid) {
		// Stored and added as "sid" the next time a URL is built.
		this.mNewSid = sid;
	}

	private String mNewSid;

	protected TopApiRequest topPreProcess() {
		// The input object's fields become the initial parameters.
		TopApiRequest apirequest = ReflectUtil.convertToApiRequest(inputObj);
		if (mNewSid != null) {
			apirequest.addParams("sid", mNewSid);
		}

		if (inputObj != null) {
			Object v = ReflectUtil.getPublicFieldValueByName("v", inputObj);

			if (v != null) {
				apirequest.addParams("v", v.toString());
			}

			Object apiObject = ReflectUtil.getPublicFieldValueByName("method",
					inputObj);
			if (apiObject != null) {
				// Remembered for getApi; it stays null until an input object exposes a "method"
				// field.
				this.api = apiObject.toString();
				apirequest.addParams("method", api);
			}
		}

		// A null or whitespace-only baseUrl such as "  " falls back to the default.
		if (baseUrl == null || baseUrl.trim().length() == 0) {
			baseUrl = defaultBaseUrl;
		}

		return apirequest;

	}

	@Override
	public Object syncPaser(byte[] input) {
		ApiResult retData = null;
		// Empty input yields an error result with code -1000 instead of a parse attempt.
		if (input == null || input.length == 0) {
			TaoLog.Loge(TAG, "PARSE INPUT PARMA IS NULL OR LENGHT = 0");
			retData = new ApiResult(-1000);
		} else {
			String result = null;
			try {
				// The decoded string is used only for logging and error detection; fastjson parses
				// the raw bytes.
				result = new String(input);

				TaoLog.Logd(TAG, "result : " + result);
				Object outDo = JSON.parseObject(input, outDOClass);
				retData = resultToApiResult(outDo, result);

			} catch (Exception e) {
				e.printStackTrace();
				TaoLog.Loge(TAG, "PARSE EXCEPTION");
				retData = new ApiResult(-1000);
			}

		}
		return retData;
	}

	protected IEcodeProvider provider = SDKConfig.getInstance()
			.getGlobalIEcodeProvider();

	public ApiResult resultToApiResult(Object outDo, String result) {
		ApiResult data = null;
		JSONObject ret;
		try {
			// Any response containing "error_response" anywhere takes this path; if that key is
			// not at the top level, getJSONObject throws and the result is -1000 with no code or
			// message.
			if (result != null && result.contains(ERROR_RESPONSE)) {

				ret = new JSONObject(result);
				data = new ApiResult(-1000);
				JSONObject errorResponse;

				errorResponse = ret.getJSONObject(ERROR_RESPONSE);

				data.errCode = errorResponse.getString(ERROR_CODE);
				data.errDescription = errorResponse.getString(ERROR_DESCRIPTION);
				
			} else if (outDo != null && outDo instanceof TopBaseOutDo) {

				data = new ApiResult(200);
				data.data = outDo;
				data.errCode = "SUCCESS";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			data = new ApiResult(-1000);

		}

		return data;
	}

	@Override
	public void setInputObj(Object object) {
		this.inputObj = object;
	}

	@Override
	public String getApi() {
		return api;
	}

	@Override
	public void setSign(boolean set) {
	}
	
	@Override
	public void setConvertor(ApiProxy.DataStrConvertor convertor) {
		mConvertor = convertor;		
	}

}
