/*
 * One eagerly made instance holds the SDK-wide values. Every field is volatile, so a value set on
 * one thread is seen by the next read on any other, but fields set one after another are not
 * updated together atomically. Nothing is checked: each getter returns null until its setter has
 * run.
 */
package android.taobao.common;

import android.content.Context;
import android.taobao.apirequest.IEcodeProvider;

/**
 * Global settings of the SDK, filled by the app (or the SDK's init) through the setters.
 */
public class SDKConfig {
	private static final SDKConfig sInstance = new SDKConfig();

	private volatile String mAppkey;
	private volatile String mAppSecret;
	private volatile String mTTID;
	private volatile String mBaseUrl;
	/**
	 * Holds whatever context it is given; TaoSDK.init passes the application context when there is
	 * one.
	 */
	private volatile Context mContext;
	private volatile IEcodeProvider mEcodeProvider;
	/** seconds, as text; null means DNSResolver's default */
	private volatile String mDnsExpireInterval;

	private SDKConfig() {
	}

	public static SDKConfig getInstance() {
		return sInstance;
	}

	public String getGlobalAppkey() {
		return mAppkey;
	}

	public void setGlobalAppkey(String appkey) {
		mAppkey = appkey;
	}

	public String getGlobalAppSecret() {
		return mAppSecret;
	}

	public void setGlobalAppSecret(String appSecret) {
		mAppSecret = appSecret;
	}

	public String getGlobalTTID() {
		return mTTID;
	}

	public void setGlobalTTID(String ttid) {
		mTTID = ttid;
	}

	public String getGlobalBaseUrl() {
		return mBaseUrl;
	}

	public void setGlobalBaseUrl(String baseUrl) {
		mBaseUrl = baseUrl;
	}

	public Context getGlobalContext() {
		return mContext;
	}

	public void setGlobalContext(Context context) {
		mContext = context;
	}

	public IEcodeProvider getGlobalIEcodeProvider() {
		return mEcodeProvider;
	}

	public void setGlobalIEcodeProvider(IEcodeProvider provider) {
		mEcodeProvider = provider;
	}

	public String getDnsExpireInterval() {
		return mDnsExpireInterval;
	}

	/**
	 * Stored as given, without parsing or a range check.
	 */
	public void setDnsExpireInterval(String seconds) {
		mDnsExpireInterval = seconds;
	}
}
