/*
 * All values are plain int constants: the ID_PAGE values run from 29001 to 29005, and the error
 * codes are negative, so they cannot be mistaken for HTTP status codes.
 */
package android.taobao.common;

/**
 * Statistic event ids (ID_PAGE_*) and connection error codes (CODE_*) of the SDK.
 */
public class SDKConstants {
	public static final int ID_PAGE_SIGN_STAT = 29001;
	public static final int ID_PAGE_SDK_LOCKED = 29002;
	public static final int ID_PAGE_APROXY_ERROR = 29003;
	public static final int ID_PAGE_SDK_BIGPIPE_DOWNGRADE = 29004;
	public static final int ID_PAGE_JSON_EXCEPTION = 29005;

	/** the DNS pre-resolve worker failed */
	public static final int CODE_DNSPRE_EXCEPTION = -601;
	/** a resolution was answered by the DNS thread after the caller's wait timed out */
	public static final int CODE_DNSTHREAD_TIMEOUT = -602;
}
