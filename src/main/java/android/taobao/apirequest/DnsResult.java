/*
 * Plain package-level fields with no locking of their own; both IP strings start empty rather than
 * null.
 */
package android.taobao.apirequest;

/**
 * What SpdnDnsMgr keeps per host: the system DNS IP, the HttpDns IP and their measured connections.
 */
class DnsResult {
	String androidIP = "";
	String spduIP = "";
	boolean diffIP;
	boolean compared;
	long androidConnTime;
	long androidDnsTime;
	boolean androidTimeout;
	/** connection time in ms to the HttpDns IP */
	long spduTime;
	/** HTTP code of the connection to the HttpDns IP, -1 when it failed */
	int spduResult;
	/** HTTP code of the connection to the system DNS IP, -1 when it failed */
	int androidResult;
}
