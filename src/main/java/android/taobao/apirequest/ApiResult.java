/*
 * Carries what one exchange produced to the listener or parser. resultCode tells whether the
 * transport succeeded (200), isApiSuccess gives the gateway's own verdict by errCode, and
 * asyncResult is set for fetch-later answers.
 */
package android.taobao.apirequest;

/**
 * Result of one gateway exchange: transport code, raw body, parsed data and the gateway's error.
 */
public class ApiResult {
	/** 200 for a good transport; -8 for a fetch-later answer; other values are failures. */
	public int resultCode;
	public String description = "";
	public byte[] bytedata;
	public Object data;
	public String errCode = "";
	public String errDescription = "";
	/** seconds the answer may be cached for */
	public int expireTime = Integer.MAX_VALUE;
	/** set when the exchange timed out */
	public int timeoutTime;
	public ApiID syncApiID;
	/**
	 * Set when the result came from ApiCache instead of the network.
	 */
	public boolean isCached;
	/**
	 * Set by ApiConnector from a taskId answer and read through getAsyncResult.
	 */
	AsyncMtopResult asyncResult;
	boolean useSpdy;

	public ApiResult(int code) {
		resultCode = code;
	}

	public ApiResult(int code, String description, byte[] bytes) {
		resultCode = code;
		this.description = description;
		bytedata = bytes;
	}

	public boolean isSuccess() {
		return resultCode == 200;
	}

	public boolean isApiSuccess() {
		return ApiResponse.SUCCESS.equals(errCode);
	}

	public String getDescription() {
		return description;
	}

	public AsyncMtopResult getAsyncResult() {
		return asyncResult;
	}

	public boolean isUseSpdy() {
		return useSpdy;
	}

	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}

	public void setErrDescription(String errDescription) {
		this.errDescription = errDescription;
	}
}
