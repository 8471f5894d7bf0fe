/*
 * Reads device identifiers from the telephony, Wi-Fi and settings services, and each reader
 * returns null when its value cannot be read. getImei and getImsi cache their answer in static
 * fields under the class lock. When the real value is missing they fall back to a random 15-digit
 * value kept in a private preferences file, so such a device keeps reporting the same generated
 * value after a restart. The other readers keep no cache and query the system on every call.
 */
package android.taobao.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Random;

/**
 * Device identifiers. getImei/getImsi never give null: without a readable device value they give
 * a generated 15-digit one that is kept in the app's preferences.
 */
public class PhoneInfo {
	private static final String TAG = "PhoneInfo";
	/**
	 * Preferences file that holds the generated fallbacks, one key per identifier.
	 */
	private static final String PREFS = "phone_info";
	private static final String KEY_IMEI = "imei";
	private static final String KEY_IMSI = "imsi";

	/**
	 * Filled on the first call and returned for the rest of the process, even if the real value
	 * becomes readable later.
	 */
	private static String sImei;
	private static String sImsi;

	public static synchronized String getImei(Context context) {
		if (sImei == null) {
			sImei = getOriginalImei(context);
			// An empty device value counts as unreadable, the same as null.
			if (StringUtils.isEmpty(sImei)) {
				sImei = getGenerated(context, KEY_IMEI);
			}
		}
		return sImei;
	}

	public static synchronized String getImsi(Context context) {
		if (sImsi == null) {
			sImsi = getOriginalImsi(context);
			if (StringUtils.isEmpty(sImsi)) {
				sImsi = getGenerated(context, KEY_IMSI);
			}
		}
		return sImsi;
	}

	/**
	 * The device's IMEI, or null when it cannot be read (no permission, no telephony).
	 */
	public static String getOriginalImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm == null ? null : tm.getDeviceId();
		} catch (Exception e) {
			TaoLog.Logw(TAG, "imei not readable: " + e);
			return null;
		}
	}

	/**
	 * The SIM's IMSI, or null when it cannot be read.
	 */
	public static String getOriginalImsi(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm == null ? null : tm.getSubscriberId();
		} catch (Exception e) {
			TaoLog.Logw(TAG, "imsi not readable: " + e);
			return null;
		}
	}

	public static String getLocalMacAddress(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm == null ? null : wm.getConnectionInfo();
			return info == null ? null : info.getMacAddress();
		} catch (Exception e) {
			TaoLog.Logw(TAG, "mac not readable: " + e);
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	public static String getSerialNum() {
		return Build.SERIAL;
	}

	public static String getAndroidId(Context context) {
		try {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			TaoLog.Logw(TAG, "android id not readable: " + e);
			return null;
		}
	}

	/**
	 * A random 15-digit value stored under key, created on first use; kept in memory only without
	 * a context.
	 */
	private static String getGenerated(Context context, String key) {
		SharedPreferences sp = context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String value = sp == null ? null : sp.getString(key, null);
		if (StringUtils.isEmpty(value)) {
			Random random = new Random();
			StringBuilder sb = new StringBuilder();
			// Each digit is drawn on its own from 0 to 9, so the value may start with 0, and it is
			// always exactly 15 characters long.
			for (int i = 0; i < 15; i++) {
				sb.append(random.nextInt(10));
			}
			value = sb.toString();
			if (sp != null) {
				// commit writes synchronously, so the value is on disk before it is returned and
				// the next process start reads the same one.
				sp.edit().putString(key, value).commit();
			}
		}
		return value;
	}
}
