/*
 * Maps gateway system error codes to the messages shown for them, in a static table filled once at
 * class load. A null code gives false and null rather than throwing.
 */
package android.taobao.apirequest;

import java.util.HashMap;

/**
 * System (gateway-side) error codes and the messages shown for them.
 */
public class ErrorConstant {
	private static final HashMap<String, String> SYSTEM_ERRORS = new HashMap<String, String>();

	static {
		SYSTEM_ERRORS.put("ERR_SYS_BUSY", "系统繁忙，请稍后再试");
		SYSTEM_ERRORS.put("ERR_SYS_TIMEOUT", "服务超时，请稍后再试");
		SYSTEM_ERRORS.put("ERR_SYS_API_NOT_FOUND", "接口不存在");
		SYSTEM_ERRORS.put("ERR_SYS_SIGN_INVALID", "请求签名错误");
	}

	/**
	 * Only codes in the table count; any other code, such as a business error, is not a system
	 * error.
	 */
	public static boolean isSystemError(String code) {
		return code != null && SYSTEM_ERRORS.containsKey(code);
	}

	/** The message for a system error code, or null for other codes. */
	public static String getErrInfoByErrorCode(String code) {
		return code == null ? null : SYSTEM_ERRORS.get(code);
	}
}
